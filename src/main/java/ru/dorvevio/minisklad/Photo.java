/*
 * Displays one image full screen and decodes it on a background thread. onCreate builds the
 * ImageView and starts LoadPhotoTask. onPreExecute reads the larger screen side on the UI thread,
 * doInBackground decodes a downsampled bitmap into the task's image field, and onPostExecute puts
 * it into imgPhoto. The uri is opened through the content resolver twice: first for the size, then
 * for the pixels.
 */
package ru.dorvevio.minisklad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileDescriptor;

/**
 * Shows the goods photo named by the "photo_uri" extra over the whole screen. A tap closes it.
 * An empty uri closes the screen at once; an unreadable one leaves it blank.
 */
public class Photo extends AppCompatActivity {

    private ImageView imgPhoto;

    // Обрабатываем нажатие на изображение - закрываем просмотр
    private final View.OnClickListener listPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imgPhoto = new ImageView(this);
        imgPhoto.setBackgroundColor(Color.BLACK);
        imgPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgPhoto.setOnClickListener(listPhoto);
        setContentView(imgPhoto);

        String stUri = getIntent().getStringExtra("photo_uri");
        if ((stUri == null) || stUri.equalsIgnoreCase("")) {
            finish();
            // finish only asks for the screen to close, so this return keeps the task from
            // starting with no uri.
            return;
        }
        LoadPhotoTask loadPhotoTask = new LoadPhotoTask();
        loadPhotoTask.execute(stUri);
    }

    // Класс для загрузки картинки из другого потока
    private class LoadPhotoTask extends AsyncTask<String, Integer, Boolean> {
        Bitmap image;
        int maxSize;

        @Override
        public void onPreExecute() {
            // наибольшая сторона экрана - предел размера картинки
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // For a 1080x2340 screen maxSize is 2340. Zero metrics leave it at 0, which turns off
            // downsampling below.
            maxSize = Math.max(dm.widthPixels, dm.heightPixels);
        }
        @Override
        protected Boolean doInBackground(String... params) {
            Uri uri = Uri.parse(params[0]);
            image = getBitmapFromUri(uri);
            return image != null;
        }
        @Override
        public void onPostExecute(Boolean result) {
            // при ошибке чтения экран остается пустым
            if (image != null) imgPhoto.setImageBitmap(image);
        }

        private Bitmap getBitmapFromUri(Uri uri) {
            Bitmap bitmap;
            try {
                // первый проход - только размеры картинки
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                parcelFileDescriptor.close();
                // With inJustDecodeBounds set, only outWidth and outHeight are filled. A
                // non-positive size means the data could not be read as an image, so null leaves
                // the screen blank.
                if ((options.outWidth <= 0) || (options.outHeight <= 0)) return null;

                // второй проход - уменьшенная картинка не больше экрана
                int sampleSize = 1;
                // Doubles the sample size while halving once more still leaves the longest side at
                // least maxSize, so downsampling never takes it below the screen. For example,
                // 8000 px with maxSize 2340: 8000/2=4000 ≥ 2340, then 8000/4=2000 < 2340, so
                // sampleSize is 2 and the bitmap is 4000 px.
                while ((maxSize > 0) && (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize))
                    sampleSize = sampleSize * 2;
                // A fresh Options resets inJustDecodeBounds, so this pass returns pixels.
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                // The first descriptor is already closed, so a new one is opened for the pixel
                // pass.
                parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                parcelFileDescriptor.close();
            }
            catch (Exception e) {
                // Any exception from opening or decoding ends here and gives null.
                Log.e("Photo ", "Failed to load photo.", e);
                return null;
            }
            return bitmap;
        }
    }

}
