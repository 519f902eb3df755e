/*
 * Main menu of a small warehouse app. It chooses which local SQLite database file is active, shows
 * or hides ad banners and menu buttons according to registration and trial state, and opens the
 * list, report and service screens. Shared state lives in static ComMod fields, in the "options"
 * preferences that onCreate loads before anything reads them, and in DBHelper.DB_NAME, which
 * selectDB sets for every later database access. The service menu backs up and restores the active
 * database file by raw byte copy, either to plain file paths or through document URIs whose
 * results arrive in onActivityResult. A stored mode, optionally guarded by a password, disables
 * most editing buttons.
 */
package ru.dorvevio.minisklad;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Every return to the foreground runs onResume, which recomputes ad visibility, the mode-dependent
 * buttons and the permission button from stored state. Changes made on other screens therefore
 * show here without restarting the activity.
 */
public class SBMiniSklad extends AppCompatActivity {
    /**
     * Instance that holds the organisation id and the database index. The trial start, the ad flag
     * and the preferences object are static ComMod fields, not part of this instance.
     */
    private final ComMod comMod = new ComMod();
    private AlertDialog.Builder aDial;
    /**
     * Ids passed to showDialog. onCreateDialog switches on them to build the report, service and
     * mode list dialogs.
     */
    private final int IDD_LIST_REP=3;
    private final int IDD_LIST_SERV=4;
    private final int IDD_LIST_MODE=5;
    private Spinner spinDB;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AdView gmAdView;
    private Button butActivProg, butRequestPermission;
    private String lang="";
    /**
     * Stays null until the load callback in onCreate delivers an ad, and goes back to null when
     * loading fails. butOnClick shows it only when it is not null.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Request codes matched in onActivityResult. Each one tells which picker or document intent
     * the returned data belongs to.
     */
    final int REQUEST_CODE_SELECT_1=21;
    final int REQUEST_CODE_SELECT_2=22;
    final int REQUEST_CODE_SELECT_3=23;
    final int REQUEST_CODE_DRIVE_1=31;
    /**
     * Request code for the storage permission prompt. The permission button's visibility is
     * evaluated again in onResume, not on the prompt's answer.
     */
    final int REQUEST_SD=50;
    final int REQUEST_SAVE =70;
    final int REQUEST_LOAD =71;
    /**
     * Holds the backup file name chosen in ListBackUp from the moment the confirm dialog is shown
     * until its positive button runs. That button's listener reads the name from here.
     */
    private String replaceGlobal;
    /**
     * Current edit mode. 0 enables all menu buttons and 1 disables the editing ones, as videoMode
     * applies. onResume reloads it from the "mode" preference.
     */
    private Integer selMode=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because comMod.setOrgID, the trial date and the database index below all
        // read from this shared preferences object. An empty "orgid" is what onResume treats as
        // unregistered.
        ComMod.setOptions=getSharedPreferences("options", Context.MODE_PRIVATE);
        comMod.setOrgID(ComMod.setOptions.getString("orgid",""));
        // Инициализация даты начала внутренней демоверсии
        if(ComMod.setOptions.getLong("initdat",0)==0)
        {
            // A stored value of 0 means no start date yet. The current time is therefore saved on
            // the first launch and kept unchanged on every later launch.
            Calendar initDat=Calendar.getInstance();
            SharedPreferences.Editor ed=ComMod.setOptions.edit();
            ed.putLong("initdat",initDat.getTimeInMillis());
            ed.apply();
        }
        // Copies the stored start time, which is now never 0, into the static ComMod.initDat.
        ComMod.initDat.setTimeInMillis(ComMod.setOptions.getLong("initdat",0));
        setContentView(R.layout.activity_main);
        butActivProg=findViewById(R.id.butActivProg);
        butRequestPermission=findViewById(R.id.butRequestPermission);

        /////////////////////////////////// обработка выбора базы ///////////////////////////////
        spinDB=findViewById(R.id.spinDB);
        // indDB is 1-based while spinner positions are 0-based, so index 1 selects position 0.
        // With no stored value, the first entry and the default file name are used.
        Integer indDB=ComMod.setOptions.getInt("indDB",1);
        Log.i("indDB", indDB.toString());
        comMod.setIndDB(indDB);
        spinDB.setSelection(indDB-1);
        // Sets DBHelper.DB_NAME here, so any screen opened from this menu uses the stored database
        // file.
        selectDB();
        // The listener is attached after setSelection, so the selection made above does not pass
        // through it.
        spinDB.setOnItemSelectedListener(itemSelectedListener);

        ///////////////////////////////// Инициализация Admob /////////////////////////////////////
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // The same AdMob request serves the banner and the interstitial. The banner loads even
        // when onResume later hides its view.
        AdRequest adRequest = new AdRequest.Builder().build();
        gmAdView = findViewById(R.id.adView);
        gmAdView.loadAd(adRequest);
        // Loading is asynchronous and mInterstitialAd is only set by this callback. A tap on the
        // list button before the load completes shows no interstitial.
        InterstitialAd.load(this,"YOUR_ADMOB_INTERSTITIAL_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;
                Log.i("Ads", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                Log.i("Ads", loadAdError.getMessage());
                // Clearing the field on failure makes butOnClick skip the interstitial instead of
                // showing a stale one.
                mInterstitialAd = null;
            }
        });

        /////////////////////////////////////// Инициализация Firebase ///////////////////////////////////////////////////////////
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The Yandex banner is configured and loaded only when comMod.testYandexAd() returns true.
        // Otherwise its view is set to GONE so it takes no space in the layout.
        if(comMod.testYandexAd()) {
            final BannerAdView mAdvBanner = findViewById(R.id.banner_view_home);
            mAdvBanner.setBlockId("YOUR_YANDEX_BLOCK_ID");
            mAdvBanner.setAdSize(AdSize.BANNER_320x100);

// Создание объекта таргетирования рекламы.
            final com.yandex.mobile.ads.common.AdRequest adRequestYandex = new com.yandex.mobile.ads.common.AdRequest.Builder().build();

// Загрузка объявления.
            mAdvBanner.loadAd(adRequestYandex);
        }
        else
        {
            BannerAdView mAdvBanner = findViewById(R.id.banner_view_home);
            mAdvBanner.setVisibility(View.GONE);
         }

        // Only the language code is compared, so any Russian locale shows the invoice list and
        // organisation buttons and every other language hides them. videoMode toggles butMyOrg
        // only under this same test.
        lang=Locale.getDefault().getLanguage();
        Log.i("Lang", lang);
        if(lang.equalsIgnoreCase("ru"))
        {
            ((Button)findViewById(R.id.butListInvoice)).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.butMyOrg)).setVisibility(View.VISIBLE);
        }
        else
        {
            ((Button)findViewById(R.id.butListInvoice)).setVisibility(View.GONE);
            ((Button)findViewById(R.id.butMyOrg)).setVisibility(View.GONE);
        }
    }
    ////////////////////////// Выбор базуы данных /////////////////////////////////
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        // In most cases, you don't need to implement the onNothingSelected() method because selection changes are always triggered (changing a selection always results in selecting some item).
        public void onNothingSelected(AdapterView<?> parent) { }
        // Stores position + 1 as indDB (for example, position 2 becomes index 3) and reads it back
        // into comMod. It then renames the active file through selectDB, so screens opened
        // afterwards work on the newly chosen database.
        @Override
        public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
            //Установить глобальное свойство indDB
                SharedPreferences.Editor ed = ComMod.setOptions.edit();
                ed.putInt("indDB", selectedItemPosition + 1);
                ed.apply();
                comMod.setIndDB(ComMod.setOptions.getInt("indDB", 1));
                selectDB();
        }
    };

    /**
     * Maps the index to DBHelper.DB_NAME. Index 1, or any value outside 2..25, gives
     * "sb-sklad.sdb", while 2 to 25 give "sb-sklad-<n>.sdb" (index 7 gives "sb-sklad-7.sdb").
     * DB_NAME is static, so the change applies to every DBHelper created afterwards.
     */
    private void selectDB()
    {
        DBHelper.DB_NAME="sb-sklad.sdb";
        if(comMod.getIndDB().compareTo(2)>=0 && comMod.getIndDB().compareTo(25)<=0) DBHelper.DB_NAME = "sb-sklad-" + comMod.getIndDB().toString() + ".sdb";
    }

        ///////////////////////////////////////////////////////////////////
    @Override
    protected void onResume() {
        super.onResume();
        // Проверка регистрации
        if(comMod.getOrgID().equalsIgnoreCase("")) {
            // With no organisation id, the database spinner is locked so unregistered use stays on
            // the stored index, and the activation button is shown.
            spinDB.setEnabled(false);
            butActivProg.setVisibility(View.VISIBLE);
            // Если внутренняя версия просрочена - Регистрация
            if(Math.abs(ComMod.getDeltaDemo())>=ComMod.demoDayCount)
            {
                // Once the absolute demo delta reaches ComMod.demoDayCount, the AdMob banner is
                // shown and flagAdMob turns on the interstitial before the list screen. Before
                // that, both stay off.
                gmAdView.setVisibility(View.VISIBLE);
                // The caption is replaced only in the expired case. The layout's caption stays
                // until that happens.
                butActivProg.setText(getString(R.string.stActivProg_1)); //Написать что истек пробный период!
                ComMod.flagAdMob=true;
            }
            else
            {
                gmAdView.setVisibility(View.GONE);
                ComMod.flagAdMob=false;
            }
        }
        else
        {
            // Registered: database choice is unlocked, the activation button and AdMob banner are
            // hidden, and the interstitial is off.
            spinDB.setEnabled(true);
            butActivProg.setVisibility(View.GONE);
            gmAdView.setVisibility(View.GONE);
            ComMod.flagAdMob=false;
        }

        // Reads the same "options" file as ComMod.setOptions. The mode is reloaded on every
        // resume, so the button states always match what is stored.
        SharedPreferences sPref=getSharedPreferences("options",Context.MODE_PRIVATE);
        selMode=sPref.getInt("mode",0);
        videoMode();

        // Событие для Статуса
        Bundle params1 = new Bundle();
        // Проверка регистрации
        String levelAdMob="-";
        // The buckets are tested in order and the last matching test wins. A delta of 150 ends as
        // "isAdSense100" even if the first test also matched, and 400 gives "isAdSense300". A
        // delta that is no larger than demoDayCount and at most 100 stays "isDemo".
        if(ComMod.getDeltaDemo()<=ComMod.demoDayCount)
        {
            levelAdMob="isDemo";
        }
        if(ComMod.getDeltaDemo()>ComMod.demoDayCount && ComMod.getDeltaDemo()<=100)
        {
            levelAdMob="isAdSense";
        }
        if(ComMod.getDeltaDemo()>100 && ComMod.getDeltaDemo()<=200)
        {
            levelAdMob="isAdSense100";
        }
        if(ComMod.getDeltaDemo()>200 && ComMod.getDeltaDemo()<=300)
        {
            levelAdMob="isAdSense200";
        }
        if(ComMod.getDeltaDemo()>300)
        {
            levelAdMob="isAdSense300";
        }
        params1.putString(FirebaseAnalytics.Param.ITEM_ID, "deltaPlus");
        params1.putString(FirebaseAnalytics.Param.ITEM_NAME, "Статус");
        params1.putString(FirebaseAnalytics.Param.LEVEL_NAME, levelAdMob);
        // Logged as a SELECT_CONTENT event, with the bucket name as its level name.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params1);
        // Событие для Количество месяцев пользователя
        Bundle params2 = new Bundle();
        params2.putString(FirebaseAnalytics.Param.ITEM_ID, "dayPlus");
        params2.putString(FirebaseAnalytics.Param.ITEM_NAME, "Количество месяцев");

        // Integer division by 30, capped above at 12: a delta of 75 logs "2" and 500 logs "12".
        // There is no lower cap, so -45 logs "-1".
        Long months=ComMod.getDeltaDemo()/30;
        if(months>12) months=12L;
        params2.putString(FirebaseAnalytics.Param.LEVEL, months.toString());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params2);

        // The permission button stays visible until both read and write storage permissions are
        // granted. It is checked again on every resume.
        if (ContextCompat.checkSelfPermission(SBMiniSklad.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(SBMiniSklad.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
            butRequestPermission.setVisibility(View.GONE);
        }
        else
        {
            butRequestPermission.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the framework for showDialog ids, which then keeps the returned dialog and reuses
     * it on later calls with the same id. Each case builds a list dialog whose clicked item index
     * picks the action, so the order of items and of cases must stay in step. Any other id yields
     * null.
     */
    @Override
    protected AlertDialog onCreateDialog(int id) {
        String[] items;
        switch (id) {
            case IDD_LIST_REP:
                // Ten report entries. Index n in this array opens the activity in case n of the
                // listener below; for example, item 4 opens RepDolg.
                items=new String[10];
                items[0]=getString(R.string.stLabRep12_1);
                items[1]=getString(R.string.stLabRep01_1);
                items[2]=getString(R.string.stLabRep27_1);
                items[3]=getString(R.string.stLabRep19_1);
                items[4]=getString(R.string.stLabRep34_1);
                items[5]=getString(R.string.stLabRep35_1);
                items[6]=getString(R.string.stLabRep51_1);
                items[7]=getString(R.string.stLabRep50_1);
                items[8]=getString(R.string.stLabRep80);
                items[9]=getString(R.string.stRepOborot);
                aDial=new AlertDialog.Builder(this);
                aDial.setTitle(getString(R.string.stLab24));
                aDial.setCancelable(true);
                aDial.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Intent intent = new Intent();
                        switch (item) {
                            case 0:
                                intent.setClass(getApplicationContext(), RepOst.class);
                                startActivity(intent);
                                break;
                            case 1:
                                intent.setClass(getApplicationContext(), RepMoveGood.class);
                                startActivity(intent);
                                break;
                            case 2:
                                intent.setClass(getApplicationContext(), RepSaleSt.class);
                                startActivity(intent);
                                break;
                            case 3:
                                intent.setClass(getApplicationContext(), RepSaleDynam.class);
                                startActivity(intent);
                                break;
                            case 4:
                                intent.setClass(getApplicationContext(), RepDolg.class);
                                startActivity(intent);
                                break;
                            case 5:
                                intent.setClass(getApplicationContext(), RepMoveKl.class);
                                startActivity(intent);
                                break;
                            case 6:
                                intent.setClass(getApplicationContext(), RepPrhSt.class);
                                startActivity(intent);
                                break;
                            case 7:
                                intent.setClass(getApplicationContext(), RepPrhDynam.class);
                                startActivity(intent);
                                break;
                            case 8:
                                intent.setClass(getApplicationContext(), RepCost.class);
                                startActivity(intent);
                                break;
                            case 9:
                                intent.setClass(getApplicationContext(), RepOborot.class);
                                startActivity(intent);
                                break;

                        }
                    }
                });
                // aDial is reassigned for each dialog id, so the field only holds the builder used
                // most recently.
                return aDial.create();
            case IDD_LIST_SERV:
                // Five service entries: 0 copies to the internal backup folder, 1 saves through a
                // created document, 2 copies for the upload screen, 3 restores from the internal
                // backup list, and 4 restores from a picked document.
                items=new String[5];
                items[0]=getString(R.string.stLab20);
                items[1]=getString(R.string.stLab21);
                items[2]=getString(R.string.stLab45);
                items[3]=getString(R.string.stLab22);
                items[4]=getString(R.string.stLab23);
                aDial=new AlertDialog.Builder(this);
                aDial.setTitle(getString(R.string.stLab25));
                aDial.setCancelable(true);
                aDial.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Intent intent;
                        switch (item) {
                            case 0:
                                copyDataBaseInt();
                                break;
                            case 1:
                                // requestPermissions returns at once, so saveDoc starts without
                                // waiting for the user's answer to the prompt.
                                testPermission();
                                saveDoc();
                                break;
                            case 2:
                                testPermission();
                                // The copy is made before UserActivity starts, and its path
                                // travels in the "copyFileName" extra; a failed copy passes an
                                // empty string. onActivityResult has no branch for
                                // REQUEST_CODE_DRIVE_1, so any result from that screen changes
                                // nothing here.
                                String copyFileName = copyDataBaseCloud();
                                intent = new Intent();
                                intent.setClass(getApplicationContext(), UserActivity.class);
                                intent.putExtra("copyFileName", copyFileName);
                                startActivityForResult(intent, REQUEST_CODE_DRIVE_1);
                                break;
                            case 3:
                                intent = new Intent();
                                intent.setClass(getApplicationContext(), ListBackUp.class);
                                // flagInt 1 is sent to ListBackUp. The file chosen there comes
                                // back as "selFileName" under REQUEST_CODE_SELECT_1.
                                intent.putExtra("flagInt", 1);
                                startActivityForResult(intent, REQUEST_CODE_SELECT_1);
                                break;
                            case 4:
                                testPermission();
                                selDoc();
                                break;
                        }
                    }
                });
                return aDial.create();
            case IDD_LIST_MODE:
                // Three mode entries: 0 switches to mode 1, 1 switches to mode 0, and 2 opens the
                // password settings.
                items=new String[3];
                items[0]=getString(R.string.stLabRep71);
                items[1]=getString(R.string.stLabRep72);
                items[2]=getString(R.string.stLabRep73);
                aDial=new AlertDialog.Builder(this);
                aDial.setTitle(getString(R.string.stLab25));
                aDial.setCancelable(true);
                aDial.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Read at tap time, so a password saved in PasOptions after this dialog
                        // was built still applies.
                        String password=ComMod.setOptions.getString("password_mode","");
                        switch (item) {
                            case 0:
                                // Item 0 does nothing when mode 1 is already active.
                                if(selMode.compareTo(1)!=0)
                                if(password.equalsIgnoreCase(""))
                                    setMode(1);
                                else
                                    selectMode(1,password);
                                break;
                            case 1:
                                // No password is asked when none is stored. Otherwise selectMode
                                // prompts and switches only on a match.
                                if(selMode.compareTo(0)!=0) {
                                    if(password.equalsIgnoreCase(""))
                                        setMode(0);
                                    else
                                        selectMode(0,password);
                                    break;
                                }
                                // Уже в этом режиме - переход к настройке пароля
                            case 2:
                                // Password settings open only from mode 0, so in mode 1 this path
                                // does nothing. It is reached from item 2 directly, or from item 1
                                // when mode 0 is already active.
                                if(selMode.intValue()==0)
                                {
                                    Intent intent = new Intent();
                                    intent.setClass(getApplicationContext(), PasOptions.class);
                                    startActivity(intent);
                                }
                                break;
                        }
                    }
                });
                return aDial.create();
        }
        return null;
    }
    /**
     * Only RESULT_OK results are handled here, and every other result goes to the superclass. The
     * OK path never calls super, which is what the lint suppression covers. The branches are
     * independent if statements, and the save and load branches return early.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Выбор базы данных для записи
        if (resultCode == Activity.RESULT_OK) {
            // The file name from ListBackUp is confirmed in a non-cancelable dialog. On yes, the
            // internal backup overwrites the current database file and this activity finishes.
            if (requestCode == REQUEST_CODE_SELECT_1) {
        String selFileName = data.getStringExtra("selFileName");
        if (selFileName != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SBMiniSklad.this);
            builder.setTitle(getString(R.string.stLab22));
            builder.setMessage(getString(R.string.stMes28));
            builder.setCancelable(false);
            replaceGlobal=selFileName;
            builder.setPositiveButton(getString(R.string.stMes10),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            replaceDataBaseInt(replaceGlobal);
                            finish();
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getString(R.string.stMes11),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
            // Выбор БД для записи на SDCard
            if (requestCode == REQUEST_CODE_SELECT_2) {
                // Same confirm flow, but the named file is read from the Backup folder in the
                // app's external files directory through replaceDataBaseExt.
                String selFileName = data.getStringExtra("selFileName");
                if (selFileName != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SBMiniSklad.this);
                    builder.setTitle(getString(R.string.stLab23));
                    builder.setMessage(getString(R.string.stMes28));
                    builder.setCancelable(false);
                    replaceGlobal = selFileName;
                    builder.setPositiveButton(getString(R.string.stMes10),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    replaceDataBaseExt(replaceGlobal);
                                    finish();
                                    dialog.cancel();
                                }
                            });
                    builder.setNegativeButton(getString(R.string.stMes11),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            // Создание файла для сохранения БД
            if (requestCode == REQUEST_SAVE) {
                // URI созданного документа передаётся в data
                if (data != null) {
                    // Opening and closing through DBHelper before the raw copy leaves no handle
                    // from this method open on the file while its bytes are read.
                    DBHelper DBExt=new DBHelper(this, comMod.getVerDB());
                    SQLiteDatabase dbE=DBExt.getWritableDatabase();
                    dbE.close();
                    Uri backUpUri = data.getData();

                    // Keeps read and write access to the document the user created in saveDoc,
                    // beyond this single result.
                    this.getContentResolver().takePersistableUriPermission(backUpUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Log.i("Excel Uri: ", backUpUri.toString());
                    Log.i("Excel Uri: ", backUpUri.getEncodedPath());
                    try {
                        // The source is the file of whichever database selectDB last named, and
                        // the destination is the created document.
                        String srcFileName="data/data/ru.dorvevio.minisklad/databases/"+DBHelper.DB_NAME;
                        copyFileUri(srcFileName,backUpUri);

                        Context context = SBMiniSklad.this;
                        Toast toast=Toast.makeText(context, getString(R.string.stMes16), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    catch(Exception e)
                    {
                        // Any exception, whether from an unreadable source or from a destination
                        // that can't be opened or written, shows the failure toast and logs the
                        // exception message.
                        Context context = SBMiniSklad.this;
                        Toast toast = Toast.makeText(context, getString(R.string.stMes17), Toast.LENGTH_LONG);
                        toast.show();
                        Log.i("Excel Uri: ",e.getMessage());
                    }
                }
                // Returning here keeps this branch from reaching the restore check below.
                return;
            }

            // Файл для восстановления БД
            if (requestCode == REQUEST_LOAD) {
                // URI выбранного документа передаётся в data
                if (data != null) {
                    // Only read access is persisted, because the picked document is only read
                    // during the restore.
                    Uri backUpUri = data.getData();

                    getContentResolver().takePersistableUriPermission(backUpUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Log.i("Excel Uri: ", backUpUri.toString());
                    Log.i("Excel Uri: ", backUpUri.getEncodedPath());
                    try {
                        String srcPath=backUpUri.toString();
                        // The test is on the document's display name where the provider gives one,
                        // else on the URI text. A chosen document whose name does not end in
                        // ".mwdb" is not restored, and only the stLab51_1 message is shown.
                        Cursor nameCursor = getContentResolver().query(backUpUri,
                                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                        if (nameCursor != null) {
                            if (nameCursor.moveToFirst() && nameCursor.getString(0) != null)
                                srcPath = nameCursor.getString(0);
                            nameCursor.close();
                        }
                        if(srcPath.endsWith(".mwdb"))
                        {
                            // replaceDB opens the source before it deletes the current database,
                            // so a source that can't be opened leaves the database as it was.
                            replaceDB(backUpUri);
                            // The success toast appears only when replaceDB returned without an
                            // IOException.
                            Context context = SBMiniSklad.this;
                            Toast toast=Toast.makeText(context, getString(R.string.stMes19), Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else
                        {
                            Context context = SBMiniSklad.this;
                            Toast toast = Toast.makeText(context, getString(R.string.stLab51_1), Toast.LENGTH_LONG);
                            toast.show();
                        }

                    }
                    catch(IOException e)
                    {
                        // An IOException while reading the document or writing the database file
                        // shows the restore failure message.
                        Context context = SBMiniSklad.this;
                        Toast toast = Toast.makeText(context, getString(R.string.stMes20), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                return;
            }
        } else {
            // Non-OK results, such as a cancelled picker, are passed to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Dispatches on the clicked view's id. Each case opens one screen or one of the list dialogs
     * built in onCreateDialog.
     */
    public void butOnClick(View view) {
        switch (view.getId()) {
            case R.id.butListNkl:
                runListNkl();
                // The interstitial appears over the ListNkl screen just started, but only when
                // onResume has set flagAdMob (unregistered and past the trial) and an ad has
                // loaded.
                if(ComMod.flagAdMob) {
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(SBMiniSklad.this);
                    }
                }
                break;
            case R.id.butListMM:
                    startActivity(new Intent().setClass(this, ListPay.class));
                break;
            case R.id.butListPrh:
                startActivity(new Intent().setClass(this, ListPrh.class));
                break;
            case R.id.butListTov:
                Intent intent = new Intent().setClass(this, Goods.class);
                // Goods receives defAction 2. Klients below receives accountType 1 together with
                // the same defAction.
                intent.putExtra("defAction", 2);
                startActivity(intent);
                break;
            case R.id.butListKl:
                intent = new Intent().setClass(this, Klients.class);
                intent.putExtra("accountType", 1);
                intent.putExtra("defAction", 2);
                startActivity(intent);
                break;
            case R.id.butListInvoice:
                startActivity(new Intent().setClass(this, ListInvoice.class));
                break;
            case R.id.butMyOrg:
                intent = new Intent().setClass(this, EditKl.class);
                intent.putExtra("SelID", -100);
                intent.putExtra("accountType", 10);
                startActivity(intent);
                break;

            case R.id.butReport:
                    showDialog(IDD_LIST_REP);
                break;
            case R.id.butServ:
                showDialog(IDD_LIST_SERV);
                break;
            case R.id.butActivProg:
                    startActivity(new Intent().setClass(this, Billing.class));
                break;
            case R.id.butRequestPermission:
                // Asks for both storage permissions. The permission button's visibility is updated
                // on the next onResume.
                ActivityCompat.requestPermissions(SBMiniSklad.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_SD);
                break;
            case R.id.butAbout:
                startActivity(new Intent().setClass(this, About.class));
                break;
            case R.id.butMode:
                showDialog(IDD_LIST_MODE);
                break;

        }
    }

    /**
     * Requests read and write storage permission only when either one is missing. It returns
     * immediately and does not tell its caller what the user answered.
     */
    private void testPermission()
    {
        // Проверка разрешений на чтение и запись
        if (ContextCompat.checkSelfPermission(SBMiniSklad.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(SBMiniSklad.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Запрашиваем разрешение для версии Android 6.0 и выше
            ActivityCompat.requestPermissions(SBMiniSklad.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_SD);
        }
    }
    private void runListNkl() {
        startActivity(new Intent().setClass(this, ListNkl.class));
    }

    // Скопировать БД во внутр пам
    private void copyDataBaseInt() {
        // Opening and closing the helper before the byte copy leaves no handle from this method
        // open on the file being read.
        DBHelper DBInt = new DBHelper(this, comMod.getVerDB());
        SQLiteDatabase dbI = DBInt.getWritableDatabase();
        dbI.close();
        try {
            Calendar curDate = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            // One file per day: the name is the current day-month-year plus ".db". A second copy
            // on the same day truncates and overwrites the first.
            String dirBackUp = ComMod.getDirBackUpDB() + "/" + df.format(curDate.getTime()) + ".db";
            copyDataBase(dirBackUp);

            Context context = SBMiniSklad.this;
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, getString(R.string.stMes16), duration);
            toast.show();
        } catch (IOException ioe) {
            Context context = SBMiniSklad.this;
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, getString(R.string.stMes17), duration);
            toast.show();
        }
    }

    // Скопировать БД во внешнее облако
    private String copyDataBaseCloud() {
        // Same flow as copyDataBaseInt, but the copy goes to ComMod.getDirBackUpCloudDB and
        // returns the full path, or "" after a failed copy.
        DBHelper DBInt = new DBHelper(this, comMod.getVerDB());
        SQLiteDatabase dbI = DBInt.getWritableDatabase();
        dbI.close();
        try {
            Calendar curDate = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            // The database index string is prefixed, so copies of different databases made on the
            // same day get different names.
            String dirBackUp = ComMod.getDirBackUpCloudDB() + "/" +comMod.getStrIndDB()+"_"+ df.format(curDate.getTime()) + ".db";
            copyDataBase(dirBackUp);
            Context context = SBMiniSklad.this;
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, getString(R.string.stMes16), duration);
            toast.show();
            return dirBackUp;
        } catch (IOException ioe) {
            Context context = SBMiniSklad.this;
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, getString(R.string.stMes17), duration);
            toast.show();
            return "";
        }
    }

    // Скопировать БД во внешнюю пам
    private void copyDataBaseExt() {
        DBHelper DBInt = new DBHelper(this, comMod.getVerDB());
        SQLiteDatabase dbI = DBInt.getWritableDatabase();
        dbI.close();
        try {
            // Copies only when external storage is mounted. Otherwise it shows stMes18 and writes
            // nothing.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File f = getExternalFilesDir(null);
                // mkdirs creates the Backup folder and any missing parents on first use. A folder
                // that can't be made shows up as the IOException from copyDataBase.
                File pathFolder = new File(f + "/" + "Backup");

                if (!pathFolder.exists()) {
                    pathFolder.mkdirs();
                }
                Calendar curDate = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                String dirBackUp = f + "/Backup/"+comMod.getStrIndDB()+"_" + df.format(curDate.getTime()) + ".db";
                copyDataBase(dirBackUp);

                Context context = SBMiniSklad.this;
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, getString(R.string.stMes16), duration);
                toast.show();
            } else {
                Context context = SBMiniSklad.this;
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, getString(R.string.stMes18), duration);
                toast.show();
            }

        } catch (IOException ioe) {
            Context context = SBMiniSklad.this;
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, getString(R.string.stMes17), duration);
            toast.show();
        }
    }

    // Копировать БД в файл internal
    private void copyDataBase(String dirBackUp) throws IOException {
        // Открываем локальную БД как входящий поток
        String inFileName="data/data/ru.dorvevio.minisklad/databases/"+DBHelper.DB_NAME;
        // Copies the active database file byte for byte to dirBackUp, creating or truncating the
        // target. An IOException from either stream reaches the caller, which shows the failure
        // toast.
        InputStream myInput = new FileInputStream(inFileName);

        // Путь к файлу копии
        String outFileName = dirBackUp;

        // Открываем пустую базу данных как исходящий поток
        OutputStream myOutput = new FileOutputStream(outFileName);

        // перемещаем байты из входящего файла в исходящий
        byte[] buffer = new byte[8192];
        int length;
        // read returns -1 at end of stream, which ends the loop. Each pass writes only the count
        // actually read, so a last partial block is copied without padding.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        // Закрываем потоки
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    // Замена БД из внутренней памяти
    private void replaceDataBaseInt(String selInFileName) {
        // Restores from a file name inside ComMod.getDirBackUpDB, the folder copyDataBaseInt
        // writes to. The toast shown depends on whether replaceDataBase throws.
        DBHelper DBInt = new DBHelper(this, comMod.getVerDB());
        SQLiteDatabase dbI = DBInt.getWritableDatabase();
        dbI.close();
        try {
            String dirBackUp = ComMod.getDirBackUpDB() + "/" + selInFileName;
            replaceDataBase(dirBackUp);

            Context context = SBMiniSklad.this;
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, getString(R.string.stMes19), duration);
            toast.show();
        } catch (IOException ioe) {
            Context context = SBMiniSklad.this;
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, getString(R.string.stMes20), duration);
            toast.show();
        }
    }

    // Замена БД из внешней памяти
    private void replaceDataBaseExt(String selInFileName) {
        // Looks for the name in the Backup folder under the app's external files directory, the
        // same folder copyDataBaseExt writes to. It refuses when storage is not mounted.
        DBHelper DBInt = new DBHelper(this, comMod.getVerDB());
        SQLiteDatabase dbI = DBInt.getWritableDatabase();
        dbI.close();
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File f = getExternalFilesDir(null);
                String dirBackUp = f + "/Backup/" + selInFileName;
                replaceDataBase(dirBackUp);

                Context context = SBMiniSklad.this;
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, getString(R.string.stMes19), duration);
                toast.show();
            } else {
                Context context = SBMiniSklad.this;
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, getString(R.string.stMes18), duration);
                toast.show();
            }

        } catch (IOException ioe) {
            Context context = SBMiniSklad.this;
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, getString(R.string.stMes20), duration);
            toast.show();
        }
    }

    // Замена из файла
    private void replaceDataBase(String selFileName) throws IOException {
        // Открываем из входящий поток
        InputStream myInput = new FileInputStream(selFileName);
        // Удаляем текущую БД
        SQLiteDatabase.deleteDatabase(new File("data/data/ru.dorvevio.minisklad/databases/"+DBHelper.DB_NAME));
        // Путь к внутр БД
        String outFileName = "data/data/ru.dorvevio.minisklad/databases/"+DBHelper.DB_NAME;
        // Открываем для замены
        OutputStream myOutput = new FileOutputStream(outFileName);

        // перемещаем байты из входящего файла в исходящий
        byte[] buffer = new byte[8192];
        // deleteDatabase above removes the database file together with its journal, -wal and -shm
        // companions, so nothing left over from the old database is applied to the restored bytes.
        // This loop then writes the backup into the active path in 8192-byte chunks.
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        // Закрываем потоки
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Stores the new mode and refreshes the buttons. The != compares boxed Integers, and for 0 and
     * 1 both sides come from the Integer cache, so picking the current mode neither writes the
     * preference nor redraws.
     */
    private void setMode(Integer mode)
    {
        if(selMode!=mode) {
            selMode = mode;
            SharedPreferences.Editor ed = ComMod.setOptions.edit();
            ed.putInt("mode", selMode);
            ed.apply();
            videoMode();
        }
    }
    private void videoMode()
    {
        // Mode 1 disables the purchase, money, goods, clients, report and service buttons.
        // ListNkl, invoices, activation, about and the mode button stay usable, so the mode can be
        // switched back. Any value other than 1 enables them all.
        if(selMode==1) {
            findViewById(R.id.butListPrh).setEnabled(false);
            findViewById(R.id.butListMM).setEnabled(false);
            findViewById(R.id.butListTov).setEnabled(false);
            findViewById(R.id.butListKl).setEnabled(false);
            findViewById(R.id.butReport).setEnabled(false);
            findViewById(R.id.butServ).setEnabled(false);
            // butMyOrg is visible only for Russian, so it is toggled only under the same language
            // test used in onCreate.
            if(lang.equalsIgnoreCase("ru"))
            {
                findViewById(R.id.butMyOrg).setEnabled(false);
            }
        }
        else
        {
            findViewById(R.id.butListPrh).setEnabled(true);
            findViewById(R.id.butListMM).setEnabled(true);
            findViewById(R.id.butListTov).setEnabled(true);
            findViewById(R.id.butListKl).setEnabled(true);
            findViewById(R.id.butReport).setEnabled(true);
            findViewById(R.id.butServ).setEnabled(true);
            if(lang.equalsIgnoreCase("ru"))
            {
                findViewById(R.id.butMyOrg).setEnabled(true);
            }
        }

    }
    /**
     * Asks for the password in a masked field and calls setMode only when the entry equals pass,
     * ignoring case. A mismatch or cancel leaves the mode unchanged and shows no message.
     */
    private void selectMode(final Integer newMode, final String pass)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SBMiniSklad.this);
        builder.setTitle(getString(R.string.stPass));

        final EditText input = new EditText(SBMiniSklad.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.stRepRun),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String password=input.getText().toString();
                        if(pass.equalsIgnoreCase(password))
                        setMode(newMode);
                    }
                });
        builder.setNegativeButton(getString(R.string.stCancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    private void saveDoc()
    {
        // The suggested name is "Backup-<index>-<day-month-year>.mwdb". Its .mwdb ending is what
        // the REQUEST_LOAD branch later requires before it restores. The created document's URI
        // comes back under REQUEST_SAVE.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        Calendar calendar=Calendar.getInstance();
        String nameDoc="Backup-"+comMod.getStrIndDB()+"-"+df.format(calendar.getTime())+".mwdb";
        // Создание файла для сохранения копии БД.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // Filter to only show results that can be "opened", such as
        // a file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("application/*");
        // Create a file with the requested MIME type.
        intent.putExtra(Intent.EXTRA_TITLE, nameDoc);
        startActivityForResult(intent, REQUEST_SAVE);
    }
    /**
     * Opens the destination document in "w" mode through a file descriptor and copies the source
     * file into it in 8192-byte chunks, logging each chunk's length. The descriptor is closed
     * after both streams.
     */
    private void copyFileUri(String srcPath, Uri destPath) throws IOException {
        // Открываем локальную БД как входящий поток
        InputStream myInput = new FileInputStream(srcPath);
        ParcelFileDescriptor pfd = this.getContentResolver().
                openFileDescriptor(destPath, "w");

        // Открываем пустую базу данных как исходящий поток
        OutputStream myOutput = new FileOutputStream(pfd.getFileDescriptor());

        // перемещаем байты из входящего файла в исходящий
        byte[] buffer = new byte[8192];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
            Log.i("REP",((Integer)length).toString());
        }

        // Закрываем потоки
        myOutput.flush();
        myOutput.close();
        myInput.close();
        pfd.close();
    }
    // Получение файла для восстановления БД
    protected void selDoc() {
        // ACTION_OPEN_DOCUMENT is used rather than a plain content pick because only URIs from it
        // (or from create-document) can receive the persistable permission taken in the
        // REQUEST_LOAD branch.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Filter to show only application/* files.
        intent.setType("application/*");
        startActivityForResult(intent, REQUEST_LOAD);
    }

    // Замена из БД из другой БД
    private void replaceDB(Uri InFileUri) throws IOException {
        // Открываем из входящий поток
        InputStream myInput = getContentResolver().openInputStream(InFileUri);
        // Удаляем текущую БД
        SQLiteDatabase.deleteDatabase(new File("data/data/ru.dorvevio.minisklad/databases/"+DBHelper.DB_NAME));
        // Путь к внутр БД
        String outFileName = "data/data/ru.dorvevio.minisklad/databases/"+DBHelper.DB_NAME;
        // Открываем для замены
        OutputStream myOutput = new FileOutputStream(outFileName);

        // перемещаем байты из входящего файла в исходящий
        byte[] buffer = new byte[8192];
        // Same delete-then-write order as replaceDataBase, but the source is a content URI, so a
        // document from any storage provider can be restored into the active database file.
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        // Закрываем потоки
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }
}
