package ru.dorvevio.minisklad;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class HtmlRep extends AppCompatActivity {
    private WebView mWebView;
    /**
     * Absolute path of the source report from the "repFile" extra; it is loaded as a file URL and
     * every copy is made from it.
     */
    private String repFile;
    /**
     * Path of the latest external copy made by the e-mail or Dropbox action, or "" when that copy
     * failed.
     */
    private String repFileOut;
    /**
     * Base name for copies, the save title and the print job; the "" default is replaced in
     * onCreate by the extra, which may be null if the extra is absent.
     */
    private String repFileUserName = "";
    /**
     * Path of the internal outbox copy, set once in onCreate, or "" when that copy failed; sendDoc
     * shares this file.
     */
    private String repFileOutBox;
    /**
     * Each ad field stays null until its load callback succeeds and is reset to null on failure;
     * ad 1 follows the e-mail action and ad 2 the Dropbox action.
     */
    private InterstitialAd mInterstitialAd1;
    private InterstitialAd mInterstitialAd2;

    /**
     * Document Uri chosen in the save picker; saveDoc clears it before each new request.
     */
    private Uri linkSave = null;

    /**
     * Request codes for startActivityForResult; onActivityResult acts only on REQUEST_SAVE, and
     * results for the other codes go to super.
     */
    final int REQUEST_CODE_VIDEO = 2;
    final int REQUEST_CODE_SEND = 10;

    final int REQUEST_SD = 50;
    final int REQUEST_SAVE = 90;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("WebRep","start 000");

        // The layout must be set before the findViewById calls below, or they would return null.
        super.onCreate(savedInstanceState);
        Log.i("WebRep","start 00");
        setContentView(R.layout.html_rep);
        Log.i("WebRep","start 0");

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // JavaScript stays off while file access is on, so the report loads from a file URL but
        // runs no scripts.
        mWebView.getSettings().setJavaScriptEnabled(false);
        mWebView.getSettings().setAllowFileAccess(true);
        // Without this client, link taps would leave the activity instead of reaching
        // shouldOverrideUrlLoading below.
        mWebView.setWebViewClient(new MyWebViewClient());

        Button butPrev = findViewById(R.id.butPrev);
        Button butSave = findViewById(R.id.butSave);
        Button butSend = findViewById(R.id.butSend);
        Button butSendDoc = findViewById(R.id.butSendDoc);
        Button butPrintToPrinter = findViewById(R.id.butPrintToPrinter);

        butPrev.setOnClickListener(listPrev);
        butSave.setOnClickListener(listSave);
        butSend.setOnClickListener(listSend);
        butSendDoc.setOnClickListener(listSendDoc);
        butPrintToPrinter.setOnClickListener(listPrintToPrinter);

        AdRequest adRequest1 = new AdRequest.Builder().build();
        // The two loads run independently and each callback writes only its own field, so either
        // ad may be ready while the other is still null.
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest1,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd1 = interstitialAd;
                        Log.i("Ads", "onAdLoaded");
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("Ads", loadAdError.getMessage());
                        mInterstitialAd1 = null;
                    }
                });

        AdRequest adRequest2 = new AdRequest.Builder().build();
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest2,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd2 = interstitialAd;
                        Log.i("Ads", "onAdLoaded");
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("Ads", loadAdError.getMessage());
                        mInterstitialAd2 = null;
                    }
                });

        AdView mAdView = findViewById(R.id.adView);
        // The banner is loaded only when the flag is set; otherwise it is hidden and takes no
        // space.
        if (ComMod.flagAdMob) {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        // Both extras must be read before copyFileToOutBox, which copies from repFile and names
        // the copy after repFileUserName.
        repFile = intent.getStringExtra("repFile");
        repFileUserName = intent.getStringExtra("repFileUserName");

        // The outbox copy is made once, synchronously on the main thread, so sendDoc has a file to
        // share later.
        repFileOutBox = copyFileToOutBox();

        Log.i("WebRep", repFile);
        mWebView.loadUrl("file:///"+repFile);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.html_rep, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void testPermission() {
        // Asks for both storage permissions when either one is missing; the request is
        // asynchronous, so callers continue at once without waiting for the answer.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_SD);
        }
    }

    private final View.OnClickListener listPrev = new View.OnClickListener() {
        public void onClick(View view) {
            finish();
        }
    };

    private final View.OnClickListener listSave = new View.OnClickListener() {
        public void onClick(View view) {
            saveDoc();
        }
    };

    private final View.OnClickListener listSend = new View.OnClickListener() {
        public void onClick(View view) {
            runSendMail();
        }
    };

    /**
     * Copies the report to the external Report folder, then starts SendMail with the name, the
     * external path and the outbox path. The guard checks repFile, so repFileOut may still be ""
     * if the copy failed. The interstitial is shown only after the send screen has been started.
     */
    private void runSendMail() {
        testPermission();

        repFileOut = copyFileExt();

        if (!repFile.equalsIgnoreCase("")) {
            Intent intent = new Intent().setClass(this, SendMail.class);
            intent.putExtra("repName",repFileUserName);
            intent.putExtra("repFile",repFileOut);
            intent.putExtra("repFileOutBox",repFileOutBox);
            startActivityForResult(intent, REQUEST_CODE_SEND);
            if(ComMod.flagAdMob && mInterstitialAd1 != null){
                mInterstitialAd1.show(HtmlRep.this);
            }
        }
    }

    private final View.OnClickListener listSendDropbox = new View.OnClickListener() {
        public void onClick(View view) {
            runSendDropBox();
        }
    };

    /**
     * Like runSendMail but makes a time-stamped copy, so each upload gets its own file name and
     * earlier copies stay in place.
     */
    private void runSendDropBox() {
        testPermission();

        repFileOut = copyFileExtPlus();

        if (!repFile.equalsIgnoreCase("")) {
            Intent intent = new Intent().setClass(this, SendToDropBox.class);
            intent.putExtra("repName", repFileUserName);
            intent.putExtra("repFile", repFileOut);
            startActivityForResult(intent, REQUEST_CODE_SEND);
            if (ComMod.flagAdMob && mInterstitialAd2 != null) {
                mInterstitialAd2.show(HtmlRep.this);
            }
        }
    }

    /**
     * Copies the report to <external files dir>/Report/<name>.html, overwriting any earlier copy
     * of that name. Returns the copy's path, or "" when external storage is not mounted or the
     * copy throws. A toast reports each outcome.
     */
    private String copyFileExt() {
        try{
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                String folder =  getExternalFilesDir(null) +"/Report/";
                File dir = new File(folder);

                // The folder is created on first use, because FileOutputStream cannot create
                // missing parent directories.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                copyFile(repFile, folder + repFileUserName +".html");

                Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG).show();

                return folder + repFileUserName +".html";
            }else{
                Toast.makeText(this, getString(R.string.stMes06), Toast.LENGTH_LONG).show();
                return "";
            }
        } catch(IOException e) {
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
            return "";
        }
    }

    private String copyFileExtPlus() {
        try{
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                String folder =  getExternalFilesDir(null) + "/Report/";
                File dir = new File(folder);

                if (!dir.exists()) {
                    dir.mkdirs();
                }
                Date curDate = Calendar.getInstance().getTime();
                // The pattern adds an underscore-led suffix of day-month-year and
                // hour_minute_second; the same pattern is formatted again for the copy and for the
                // returned path.
                DateFormat dfm = new SimpleDateFormat("_dd-MM-yyyy_HH_mm_ss");
                Log.i("Rep ", dfm.format(curDate));

                copyFile(repFile, folder + repFileUserName + dfm.format(curDate) +".html");

                Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG).show();

                return folder + repFileUserName + dfm.format(curDate) +".html";
            }else{
                Toast.makeText(this, getString(R.string.stMes06), Toast.LENGTH_LONG).show();
                return "";
            }
        } catch(IOException e) {
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
            return "";
        }
    }

    /**
     * Streams the file in 8 KB chunks until read returns -1 at end of file. The destination is
     * created or truncated. Try-with-resources closes both streams even when a write throws, and
     * the IOException goes to the caller.
     */
    private void copyFile(String from, String to) throws IOException
    {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            int read;
            byte[] buffer = new byte[8 * 1024];
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                Log.i("REP", Integer.valueOf(read).toString());
            }
            out.flush();
        }
    }

    /**
     * Same chunked copy, but the target is a content Uri opened in "w" mode through the
     * ContentResolver. Resources close in reverse order, so the output stream closes before its
     * descriptor.
     */
    private void copyFileUri(String from, Uri to) throws IOException
    {
        try (InputStream in = new FileInputStream(from);
             ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(to, "w");
             OutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            int read;
            byte[] buffer = new byte[8 * 1024];
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                Log.i("REP", Integer.valueOf(read).toString());
            }
            out.flush();
        }
    }

    /**
     * Copies the report to <internal files dir>/outbox/<name>.html. No storage-state check is
     * needed because internal storage is always available to the app. Returns the path, or "" on
     * IOException.
     */
    private String copyFileToOutBox() {
        try{
            String folder =  getFilesDir() + "/outbox/";
            File dir = new File(folder);

            if (!dir.exists()) {
                dir.mkdirs();
            }
            copyFile(repFile, folder + repFileUserName +".html");

            Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG).show();

            return folder + repFileUserName +".html";
        } catch(IOException e) {
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
            return "";
        }
    }

    private final View.OnClickListener listPrintToPrinter = new View.OnClickListener() {
        public void onClick(View view) {
            printDoc();
        }
    };

    /**
     * Prints the rendered WebView page, not the file, through the system print service. The job is
     * named after the app name followed directly by the report name, and the adapter's document is
     * named <name>.pdf.
     */
    private void printDoc() {
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);

        String jobName = repFileUserName + ".pdf";

        PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter(jobName);

        SharedPreferences sp = getSharedPreferences("options", Context.MODE_PRIVATE);
        // A saved paper_code of 1 selects ISO C7; any other value, including the default 0 when
        // the key is missing, selects A4. Both branches use 300x300 dpi, color and no minimum
        // margins.
        int iPaperCode = sp.getInt("paper_code",0);

        PrintAttributes printAttrib;
        if (iPaperCode == 1) {
            printAttrib = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_C7).
                    setResolution(new PrintAttributes.Resolution(
                            "id",
                            "print",
                            300,
                            300)).
                    setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                    setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                    build();
        }else{
            printAttrib = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).
                    setResolution(new PrintAttributes.Resolution(
                            "id",
                            "print",
                            300,
                            300)).
                    setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                    setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                    build();
        }
        printManager.print(getString(R.string.app_name) + repFileUserName, printAdapter, printAttrib);
    }


    private final View.OnClickListener listSendDoc = new View.OnClickListener() {
        public void onClick(View view) {
            sendDoc();
        }
    };

    /**
     * Opens a share chooser for the outbox copy. The file is attached as EXTRA_STREAM only when it
     * exists. Otherwise an error toast is shown and the chooser still opens with no attachment.
     */
    private void sendDoc() {
        Log.i("SendFile", "Start");
        testPermission();

        Log.i("SendFile", repFileOutBox);
        if (!repFile.equalsIgnoreCase("")) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("plain/text");
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (repFileOutBox != null) {
                File fileIn = new File(repFileOutBox);
                if(fileIn.exists()){
                    // The authority passed is the package name, so a FileProvider must be
                    // registered under that same authority for this call to succeed.
                    Uri u = FileProvider.getUriForFile(this,getPackageName(),fileIn);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, u);
                }
                else{
                    Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
                }
            }
            startActivity(Intent.createChooser(sendIntent, getString(R.string.stLabRep30_1)));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful result for REQUEST_SAVE is handled here, and it returns without
        // calling super. Every other result is passed up.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SAVE) {
                if (intent != null) {
                    linkSave = intent.getData();
                    // Taking persistable read and write permission keeps the chosen Uri usable
                    // beyond this result.
                    getContentResolver().takePersistableUriPermission(linkSave, (Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    Log.i("Excel Uri: ", linkSave.toString());
                    Log.i("Excel Uri: ", linkSave.getEncodedPath());
                    try{
                        // Copy errors are only logged, so the user gets no message when the save
                        // fails.
                        copyFileUri(repFile, linkSave);
                    }catch (Exception e){
                        Log.i("Excel Uri: ",e.getMessage());
                    }

                }
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Opens the system create-document picker with <name>.html as the suggested title. The copy
     * itself happens when the picker returns to onActivityResult.
     */
    private void saveDoc() {
        linkSave = null;
        Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
        saveIntent.setType("application/html");
        saveIntent.putExtra(Intent.EXTRA_TITLE,repFileUserName+".html");
        startActivityForResult(saveIntent, REQUEST_SAVE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu items reach the same helpers as the on-screen buttons, plus the Dropbox upload.
        switch (item.getItemId()) {
            case R.id.menuPrint:
                printDoc();
                return true;
            case R.id.menuEmail:
                runSendMail();
                return true;
            case R.id.menuDropBox:
                runSendDropBox();
                return true;
            case R.id.menuSaveDoc:
                saveDoc();
                return true;
            case R.id.menuSendDoc:
                sendDoc();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class MyWebViewClient extends WebViewClient {

        // Links of the form http://<nkl|prh|money>/<id> open the matching document
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.startsWith("http://")) {
                String[] urlParts = url.split("\\/");
                if (urlParts.length == 4) {
                    if(urlParts[2].equalsIgnoreCase("nkl")){
                        Long selID = Long.parseLong(urlParts[3]);
                        Intent intent = new Intent().setClass(HtmlRep.this, DocNkl.class);
                        intent.putExtra("SelID",selID);
                        intent.putExtra("modeInd",(long)1);
                        // The screen opens with modeInd 1; its result comes back under
                        // REQUEST_CODE_VIDEO, which onActivityResult passes to super.
                        startActivityForResult(intent, REQUEST_CODE_VIDEO);
                    }
                    if(urlParts[2].equalsIgnoreCase("prh")){
                        Long selID = Long.parseLong(urlParts[3]);
                        Intent intent = new Intent().setClass(HtmlRep.this, DocPrh.class);
                        intent.putExtra("SelID",selID);
                        intent.putExtra("modeInd",(long)1);
                        startActivityForResult(intent, REQUEST_CODE_VIDEO);
                    }
                    if(urlParts[2].equalsIgnoreCase("money")){
                        Long selID = Long.parseLong(urlParts[3]);
                        Intent intent = new Intent().setClass(HtmlRep.this, DocPay.class);
                        intent.putExtra("SelID",selID);
                        intent.putExtra("modeInd",(long)1);
                        startActivityForResult(intent, REQUEST_CODE_VIDEO);
                    }

                }
                return true;
            } else {
                view.loadUrl(url);
                return true;
            }
        }
    }
}
