/*
 * Lets the user open a picture, either chosen from the gallery or given as a file path in the
 * launching intent, resize it to a typed width and height, and re-encode it as JPEG at a quality
 * picked on a seek bar. Loading fills image_path, loadImageUri and the source dimensions. Resizing
 * then writes a preview JPEG to tempPath beside the source and keeps the scaled bitmap and a
 * second target, newPath. Save writes that bitmap to newPath, asks the media scanner to index it
 * and shows its path and size, while Cancel restores the source view and deletes the preview. A
 * background thread polls the dialog's seek bar so the quality label stays current while the
 * dialog is open.
 */
package com.ralbera.imagetool;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Random;

public class MainActivity extends AppCompatActivity{

    ImageView imageView;
    /**
     * Decoded source picture; it is read here only for its height and width.
     */
    Bitmap loadImageBitmap;
    Uri loadImageUri;
    /**
     * Source dimensions, used to prefill the resize dialog.
     */
    int loadedImageHeight,loadedImageWidth;
    /**
     * JPEG quality taken from the seek bar's progress; 100 until a dialog changes it, and reset to
     * 100 by Cancel.
     */
    int quality;
    Button saveButton,cancelButton,loadImageButton,scaleImageButton,newProjectButton,openProcessedImageButton;
    /**
     * loadedPath comes from the intent extra, image_path is the source file, and newPath and
     * tempPath are the save target and the preview, both placed in the source's folder by
     * createResizeImage.
     */
    String image_path,newPath,tempPath,loadedPath;
    /**
     * Polling thread of the open resize dialog; kept so a new dialog can interrupt the previous
     * one.
     */
    Thread showThread;
    AdView mAdView;
    TextView pathTextView;
    TextView sizeTextView;
    LinearLayout resultL;
    /**
     * Scaled bitmap kept in memory so Save compresses it again at newPath instead of copying the
     * preview file.
     */
    Bitmap transformedBitmap;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        View v = findViewById(R.id.mainView);
        //get a path extra from intent by loaded key
        loadedPath=getIntent().getStringExtra("LOADED");
        quality=100;
        //init thread
        showThread=null;
        //init loaded bitmap
        loadImageBitmap=null;
        //init imageView
        imageView=v.findViewById(R.id.imageView);
        //init buttons
        saveButton=v.findViewById(R.id.saveButton);
        cancelButton=v.findViewById(R.id.reset);
        // Placeholder shown until a picture is loaded.
        imageView.setImageResource(R.drawable.ic_baseline_broken_image_24);
        loadImageButton=v.findViewById(R.id.loadImageButton);
        scaleImageButton=v.findViewById(R.id.scaleImageButton);
        resultL=v.findViewById(R.id.resultLinearLayout);
        pathTextView=v.findViewById(R.id.pathTextView);
        newProjectButton=v.findViewById(R.id.newProjectButton);
        sizeTextView=v.findViewById(R.id.sizeTextView);
        openProcessedImageButton=v.findViewById(R.id.openFileButton);
        //request permission to write into a storage
        ActivityCompat.requestPermissions( this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 100);
        // New Project deletes any unsaved preview and starts a fresh instance of this activity
        // without the LOADED extra, so it opens empty; the exists check covers a preview already
        // removed by Save or Cancel.
        newProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tempPath!=null)
                {
                    File file = new File(tempPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                Intent intent=new Intent(MainActivity.this,MainActivity.class);
                startActivity(intent);
            }
        });
        //if an image path was passed in the intent
        if(loadedPath!=null)
        {
            // The passed path becomes a file Uri, and image_path is set so resized files can be
            // placed in the same folder.
            loadImageUri=Uri.fromFile(new File(loadedPath));
            image_path=loadedPath;
            try {
                loadImageBitmap=MediaStore.Images.Media.getBitmap(getContentResolver(),loadImageUri);
                //get loaded image height
                loadedImageHeight=loadImageBitmap.getHeight();
                //and image width
                loadedImageWidth=loadImageBitmap.getWidth();
            } catch (IOException e) {
                e.printStackTrace();
            }
            imageView.setImageURI(loadImageUri);
            // Same button swap as a gallery pick: Load is hidden, and New Project and Resize
            // appear.
            loadImageButton.setVisibility(View.INVISIBLE);
            newProjectButton.setVisibility(View.VISIBLE);
            scaleImageButton.setVisibility(View.VISIBLE);
        }


        loadImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadImageFunction();
            }
        });
        scaleImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScaleImageFunction();
            }
        });

        openProcessedImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFileFunction();
            }
        });

        //set up an ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once Save is pressed, Cancel and further resizing are withdrawn for this
                // picture; New Project starts over.
                cancelButton.setVisibility(View.INVISIBLE);
                scaleImageButton.setVisibility(View.INVISIBLE);

                // The final file is written first, and the temp preview is deleted afterwards.
                // tempPath is set, because Save only becomes visible after a resize. If the file
                // can't be written, the preview is kept and Save stays for another try.
                if(!saveToExternalStorage(transformedBitmap,newPath,quality)) return;
                File file = new File(tempPath);
                if (file.exists()) {
                    file.delete();
                }
                Toast.makeText(getApplicationContext(), "Image Saved", Toast.LENGTH_SHORT).show();
                saveButton.setVisibility(View.INVISIBLE);
            }
        });
        // Cancel throws away the preview: it shows the source again, resets quality, hides Save
        // and the size label, and deletes the preview file.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageView.setImageURI(loadImageUri);
                quality=100;
                saveButton.setVisibility(View.INVISIBLE);
                sizeTextView.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                File file = new File(tempPath);
                if (file.exists()) {
                    file.delete();
                }
            }
        });

    }


    /**
     * Opens a chooser over the gallery's image picker; the pick returns to onActivityResult under
     * request code 123.
     */
    public void loadImageFunction()
    {
        Intent openGalleryIntent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(openGalleryIntent,"Select  image"),123);

    }
    /**
     * Builds the resize dialog, prefilled with the source size, starts a thread that mirrors the
     * seek bar into the quality label, and resizes on the dialog's button.
     */
    public void setScaleImageFunction() {
        //finish showing thread before setting up a new one
        if (showThread != null) {
            // Interrupting makes the old thread's sleep throw InterruptedException, after which
            // that thread returns.
            showThread.interrupt();
        }

        //build a custom dialog
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // Inflated with no parent because the dialog supplies the container through setView.
        View sizeLayout=getLayoutInflater().inflate(R.layout.custom_resize_image,null);

        //init EditText fields in that dialog
        EditText editText_width=sizeLayout.findViewById(R.id.editWidth);
        EditText editText_height=sizeLayout.findViewById(R.id.editHeight);
        SeekBar seekBar=sizeLayout.findViewById(R.id.seekBar);
        // Each dialog starts at full quality, whatever was chosen last time; the polling thread
        // copies this into quality within about 300 ms.
        seekBar.setProgress(100);

        String w=String.valueOf(loadedImageWidth);
        String h=String.valueOf(loadedImageHeight);

        editText_width.setText(w);
        editText_height.setText(h);
        TextView qualityTextView=sizeLayout.findViewById(R.id.qualityPercentageTextView);

        //set a new show thread
        showThread=new Thread(new Runnable() {
            @Override
            public void run() {
                while(true)
                {
                    if(seekBar.getVisibility()!=View.VISIBLE)
                    {
                        break;
                    }
                    String msg=null;
                    try {
                        Thread.sleep(300);
                        quality=seekBar.getProgress();
                        msg="Quality : "+quality+" %";
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    // A local copy that isn't reassigned, so the inner Runnable can capture it.
                    String finalMsg = msg;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qualityTextView.setText(finalMsg);
                        }
                    });
                }
            }
        });
        showThread.start();

        // add a button
        Button generateImage = sizeLayout.findViewById(R.id.makeImage);
        builder.setView(sizeLayout);
        AlertDialog alertDialog = builder.create();
        // Touching outside also dismisses, so the dismiss listener below runs on every way of
        // closing.
        alertDialog.setCanceledOnTouchOutside(true);
        // Closing the dialog hides its seek bar, which ends the polling loop.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                seekBar.setVisibility(View.INVISIBLE);
            }
        });

        generateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read straight from the seek bar, so the preview and Save use the chosen quality
                // whatever the polling thread last saw.
                quality= seekBar.getProgress();
                // Both fields are expected to hold whole numbers; text that is empty or not
                // numeric makes parseInt throw NumberFormatException, and the dialog stays open.
                try {
                    int width = Integer.parseInt(editText_width.getText().toString());
                    int height = Integer.parseInt(editText_height.getText().toString());
                    // For example width 800, height 600 and seek bar at 80 scale the source to
                    // 800×600 and write a preview at quality 80; the dialog closes only after that
                    // call returns.
                    createResizeImage(width,height,quality);
                    alertDialog.dismiss();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        // show alert dialog
        alertDialog.show();

    }
    public void openFileFunction()
    {
        Uri uri = Uri.fromFile(new File(newPath));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            try {
                Method m = StrictMode. class .getMethod( "disableDeathOnFileUriExposure" );
                m.invoke( null );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(shareIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result of the gallery pick is handled; any other result leaves the
        // current state as it is.
        if(requestCode==123&&resultCode==RESULT_OK)
        {
            loadImageUri=data.getData();
            image_path=getRealPathFromURI(loadImageUri);
            // Without a file path the picture can't be resized beside it, so it isn't taken.
            if(image_path==null) return;
            try {
                loadImageBitmap=MediaStore.Images.Media.getBitmap(getContentResolver(),loadImageUri);
                //get loaded image height
                loadedImageHeight=loadImageBitmap.getHeight();
                //and image width
                loadedImageWidth=loadImageBitmap.getWidth();
            } catch (IOException e) {
                e.printStackTrace();
                // A picture that can't be decoded isn't taken, and Load stays.
                return;
            }

            imageView.setImageURI(loadImageUri);
            loadImageButton.setVisibility(View.INVISIBLE);
            newProjectButton.setVisibility(View.VISIBLE);
            scaleImageButton.setVisibility(View.VISIBLE);
        }
    }
    public String getRealPathFromURI(Uri contentUri) {
        String [] proj      = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor to this activity's lifecycle. The DATA column holds a
        // filesystem path, and the first row is taken as the match. A provider that gives no
        // cursor or no DATA column gives no path.
        Cursor cursor = managedQuery( contentUri, proj, null, null,null);
        if(cursor==null) return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if(column_index<0) return null;
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Makes two random int names in the source's folder: newPath for Save and tempPath for the
     * preview. For example source /sdcard/DCIM/a.jpg gives paths like /sdcard/DCIM/-1532.jpg,
     * since nextInt can be negative. The source is decoded again from its file path, scaled, and
     * kept in transformedBitmap. Save and Cancel are shown first and hidden again if decoding or
     * scaling fails.
     */
    public void createResizeImage(int width,int height,int quality)
    {
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

        File file = new File(image_path);
        String parentDir = file.getParent();
        Random rand = new Random();
        String filename = String.valueOf(rand.nextInt());
        String tempFilename = String.valueOf(rand.nextInt());
        newPath = parentDir +"/"+ filename + ".jpg";
        tempPath = parentDir +"/"+ tempFilename + ".jpg";

        Uri loadedUri=Uri.fromFile(new File(image_path));
        Bitmap b = null;
        try {
            b=getResizedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(),loadedUri),width,height);
            transformedBitmap=b;
        } catch (IOException | IllegalArgumentException e) {
            // The source can't be decoded or the size isn't above zero: nothing to save or cancel.
            e.printStackTrace();
            saveButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            return;
        }

        // The preview is written at the same quality that Save will use.
        saveToExternalStorageTemp(b,tempPath,quality);
    }
    /**
     * Scales to exactly the given size with filtering and doesn't keep the aspect ratio: 4000×3000
     * asked as 800×800 comes out stretched to a square.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }
    /**
     * Writes the bitmap as JPEG only when no file exists at that path; otherwise the existing file
     * is shown as it is. Then it displays the file and its size in decimal units: up to 100000
     * bytes is shown in kb, so 84321 bytes reads 84.32 kb and 100000 reads 100 kb. Above that it
     * is shown in mb, so 100001 bytes reads 0.1 mb and 2345678 reads 2.35 mb.
     */
    private void saveToExternalStorageTemp(Bitmap bitmapImage, String file,int quality){
        File mypath=new File(file);
        if(!mypath.exists()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
                fos.close();
                Toast.makeText(getApplicationContext(),"Image Resized",Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //set resulted image
        Uri processedUri=Uri.fromFile(mypath);
        imageView.setImageURI(processedUri);
        float bytes=mypath.length();
        String size;
        // At most two decimals; DecimalFormat uses the default locale's separators.
        DecimalFormat decimalFormat=new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        String beforeDelimiter;
        if(bytes<=100000)
        {
            bytes=bytes/1000;
            beforeDelimiter=decimalFormat.format(bytes);
            size=beforeDelimiter+" kb";
        }
        else
        {
            bytes=bytes/1000000;
            beforeDelimiter=decimalFormat.format(bytes);
            size=beforeDelimiter+" mb";
        }
        String result= "  Processed Image Size: "+size;
        sizeTextView.setVisibility(View.VISIBLE);
        sizeTextView.setText(result);
    }
    /**
     * Same write and size display as the preview, and it also tells the media scanner about the
     * file and shows the result panel with newPath. It returns false only when opening or writing
     * the file throws IOException; an existing file at the path is kept and counts as success.
     */
    private boolean saveToExternalStorage(Bitmap bitmapImage, String file,int quality){
        File mypath=new File(file);
        if(!mypath.exists()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
                fos.close();
                Toast.makeText(getApplicationContext(),"Image Resized",Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // From KitKat on, only this file is scanned; on older versions the whole external storage
        // is announced as mounted so it gets rescanned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(mypath));
            sendBroadcast(intent);
        }
        else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }

        Uri processedUri=Uri.fromFile(mypath);
        imageView.setImageURI(processedUri);
        float bytes=mypath.length();
        String size;
        DecimalFormat decimalFormat=new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        String beforeDelimiter;
        if(bytes<=100000)
        {
            //convert bytes to kilobytes
            bytes=bytes/1000;
            beforeDelimiter=decimalFormat.format(bytes);
            size=beforeDelimiter+" kb";
        }
        else
        {
            //convert bytes to megabytes
            bytes=bytes/1000000;
            beforeDelimiter=decimalFormat.format(bytes);
            size=beforeDelimiter+" mb";
        }
        String result= "  Processed Image Size: "+size;
        sizeTextView.setVisibility(View.VISIBLE);
        sizeTextView.setText(result);
        // The result panel becomes visible only after a successful save.
        resultL.setVisibility(View.VISIBLE);
        pathTextView.setText(newPath);
        return true;
    }
    /**
     * Back goes to the home screen instead of finishing, so this activity and its state stay in
     * their task.
     */
    @Override
    public void onBackPressed(){
        Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(setIntent);
    }

}
