/*
 * Replaces MediaStore.Images.Media.getBitmap with a decode of the ContentResolver's stream for the
 * Uri, so a gallery pick in the tests yields the file's actual pixels.
 */
package com.ralbera.imagetool;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Stands in for the device's media store in the tests: it decodes the picture behind the Uri for
 * real, through the ContentResolver, where Robolectric's own shadow answers a blank bitmap.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaStoreImages {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        // The software allocator gives a bitmap whose pixels can be read and re-encoded, which a
        // hardware bitmap does not allow. A stream that is no image makes decodeBitmap throw.
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(cr, url),
                (decoder, info, source) -> decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE));
    }
}
