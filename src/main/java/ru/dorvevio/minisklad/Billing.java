/*
 * Activates the app in one of two ways: a Google Play in-app purchase of the single product
 * SKU_PROF, or a numeric code the user types in, which isValid() checks locally. Both ways end in
 * activProg(), which stores the id in comMod, saves it with today's date to the "options"
 * preferences and refreshes the buy button and info label through activStatus(). When the screen
 * opens, the client connects and checks purchases the store already records, without opening a
 * purchase. Pressing the buy button connects again, then either launches the billing flow
 * (listSKU, then startBye) or handles the owned purchase. Results of the flow arrive in
 * purchasesUpdatedListener and go through acknowledgement to activation.
 */
package ru.dorvevio.minisklad;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Billing extends AppCompatActivity {

    static final int RC_REQUEST = 10001;

    /**
     * The product id. It is the only SKU requested in listSKU and is compared case-insensitively
     * against each purchase's first SKU in testSKU.
     */
    static final String SKU_PROF = "prof_ver";

    /**
     * Created once in onCreate. payMarket calls startConnection again on this same instance, and
     * every async callback below uses it.
     */
    private BillingClient billingClient;
    private final ComMod comMod = new ComMod();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        setTitle(getString(R.string.stLabActiv));
        findViewById(R.id.butPayMarket).setOnClickListener(listPayMarket);
        findViewById(R.id.butCode).setOnClickListener(listCode);

        // The listener set here receives the outcome of every launchBillingFlow call made from
        // startBye.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i("BillingPlus","billingResult.getResponseCode() =  "+Integer.toString(billingResult.getResponseCode()));
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.

                    //Обработка уже совершенных покупок
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult1, purchaseHistoryRecordList) -> {
                        // History records are only written to the log. Activation at startup
                        // depends only on the queryPurchases result below.
                        if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Process the list of purchases
                            if (purchaseHistoryRecordList != null) {
                                Log.i("BillingPlus","Количество записей в PurchaseHistoryRecord =  "+Integer.toString(purchaseHistoryRecordList.size()));

                                for (final PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                                    Log.i("BillingPlus", "Информация =  "+purchaseHistoryRecord.getOriginalJson() );
                                    Log.i("BillingPlus", "Информация =  "+purchaseHistoryRecord.getSkus().get(0) );
                                    Log.i("BillingPlus", "Информация =  "+purchaseHistoryRecord.getDeveloperPayload() );
                                    Log.i("BillingPlus", "Информация =  "+purchaseHistoryRecord.getPurchaseToken() );
                                    Log.i("BillingPlus", "Информация =  "+purchaseHistoryRecord.getPurchaseTime() );
                                }
                            }
                            else{Log.i("BillingPlus","Количество записей в PurchaseHistoryRecord =  "+"0");}
                        }
                    });

                    // queryPurchases returns the cached list of owned purchases without waiting.
                    // Passing false to testSKU means a purchase that is not yet PURCHASED does not
                    // open the purchase screen on its own at startup.
                    Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    Log.i("BillingPlus", "Код ответа =  "+queryPurchase.getResponseCode());
                    if (queryPurchase.getPurchasesList()!=null) {
                        Log.i("BillingPlus", "Количество покупок =  "+queryPurchase.getPurchasesList().size());
                    }

                    if (queryPurchase != null && queryPurchase.getPurchasesList() != null) {

                        testSKU(queryPurchase.getPurchasesList(), false);
                    }


                }
            }
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged and no reconnect happens here. The next connection
                // attempt comes from payMarket when the buy button is pressed.
                Log.i("BillingPlus","2");
            }
        });
        Log.i("BillingPlus","00");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the button and label match comMod's current id, including after
        // returning from the billing flow.
        activStatus();
    }

    //После покупки
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        Log.i("BillingPlus","PurchasesUpdatedListener");
        // Only an OK result with a non-null list is handled. A cancelled or failed flow changes
        // nothing on screen.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase2(purchase);
            }
        }
    };


    /**
     * Consumes the purchase instead of acknowledging it. Consuming ends ownership, so the product
     * could be bought again. On OK it activates with the same id as the acknowledge path.
     */
    void handlePurchase1(Purchase purchase) {
        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    Log.i("BillingPlus", "Отладочное сообщение = " + billingResult.getDebugMessage());
                    Log.i("BillingPlus", "Подтверждение прошло. Программа активирована.");
                    activProg("9990264");
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Called when acknowledgePurchase finishes. On OK it activates with a fixed id, which must
     * still pass isValid. Any other code does nothing, so the purchase stays unacknowledged and
     * testSKU asks again on the next connection.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.i("BillingPlus", "Отладочное сообщение = " + billingResult.getDebugMessage());
            Log.i("BillingPlus", "Подтверждение прошло. Программа активирована.");
            activProg("9990264");
        }
    };


    void handlePurchase2(Purchase purchase) {
        // Pending purchases are skipped, and so are purchases that are already acknowledged.
        // testSKU activates the latter directly rather than through this method.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }


    //Кнопка "Оплатить на Маркете"
    private final View.OnClickListener listPayMarket =new View.OnClickListener() {
        public void onClick(View v) {
            payMarket();
        }
    };

    /**
     * Opens a new connection each time the button is pressed. With OK and zero owned purchases it
     * goes straight to listSKU. Otherwise testSKU runs with startSKU true, so a purchase that is
     * not completed can lead back to the purchase screen.
     */
    private void payMarket(){
        Log.i("BillingPlus","0");
        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i("BillingPlus","res  "+Integer.toString(billingResult.getResponseCode()));
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    int purch_size=0;
                    if (queryPurchase!=null && queryPurchase.getPurchasesList()!=null){purch_size=queryPurchase.getPurchasesList().size();}
                    Log.i("BillingPlus", "Код ответа =  "+queryPurchase.getResponseCode());
                    Log.i("BillingPlus", "Количество покупок = "+purch_size);
                    // For example, a null result or an empty list leaves purch_size at 0 and opens
                    // the product query. One owned purchase makes purch_size 1 and sends it to
                    // testSKU.
                    if (purch_size==0) {
                        listSKU();
                    }else{
                        if (queryPurchase != null && queryPurchase.getPurchasesList()!=null){testSKU(queryPurchase.getPurchasesList(),true);}
                    }
                }
            }
            public void onBillingServiceDisconnected() {
                Log.i("BillingPlus","2");
            }
        });
        Log.i("BillingPlus","00");
    }


    /**
     * Handles each purchase whose first SKU is SKU_PROF. If PURCHASED and acknowledged, it
     * activates at once. If PURCHASED but not acknowledged, it requests acknowledgement and
     * activation follows in the callback. Purchases of any other SKU are ignored.
     */
    private void testSKU(List<Purchase> PurchaseList, Boolean startSKU ){
        for (Purchase purchases : PurchaseList) {
            //  Проверяем, что есть покупки
            Log.i("BillingPlus", "Покупка = " + purchases.getOriginalJson());
            Log.i("BillingPlus", "Покупка = " + purchases.getSkus().get(0));
            Log.i("BillingPlus", "Покупка = " + purchases.getPurchaseState());
            Log.i("BillingPlus", "Покупка = " + purchases.isAcknowledged());

            if (purchases.getSkus().size()>0 && purchases.getSkus().get(0).equalsIgnoreCase(SKU_PROF)){
                if(purchases.getPurchaseState() == Purchase.PurchaseState.PURCHASED){ // есть покупка
                    // Проверяем, возможно, она ещё не подтверждена
                    if(purchases.isAcknowledged()) {
                        Log.i("BillingPlus", "Найдена подтвержденная покупка. Программа активирована.");
                        activProg("9990264");
                    }else{// Делаем подтверждение покупки
                        Log.i("BillingPlus", "Запрос подтверждения");
                        handlePurchase2(purchases);
                    }
                }
                // Only a purchase in a state other than PURCHASED reaches this branch, and it
                // opens the flow again only when the user pressed the button.
                if (purchases.getPurchaseState()!=Purchase.PurchaseState.PURCHASED && startSKU){
                    listSKU();
                }
            }
        }
    }

    /**
     * Asks the store for details of SKU_PROF only. If the list is null or empty, for example on an
     * error, nothing visible happens. Otherwise the first entry starts the flow.
     */
    private void listSKU(){
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_PROF);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), (sbillingResult, skuDetailsList) -> {
            //Проверяем список покупок
            if (skuDetailsList != null && skuDetailsList.size()>0) {
                Log.i("BillingPlus", skuDetailsList.get(0).getOriginalJson());
                startBye(skuDetailsList.get(0));
            }
        });
    }

    private void startBye(SkuDetails skuDetails){
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // The returned code is dropped. Whether the purchase succeeded is learned only in
        // purchasesUpdatedListener.
        billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
    }




    //Активация программы

    private void activProg(String new_id){
        // Purchase paths and the code dialog both end here. A valid id is kept in comMod and
        // saved. An invalid one only shows the stMes21 message, and earlier saved values stay as
        // they were.
        if (isValid(new_id)){
            comMod.setOrgID(new_id);
            String activDate;
            // The pattern keeps the date to year, month and day, with no time part, before it is
            // saved under "activdate".
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            Date obj = Calendar.getInstance().getTime();
            activDate= dt.format(obj);
            //Сохраним
            SharedPreferences value = getSharedPreferences("options", Context.MODE_PRIVATE);
            SharedPreferences.Editor saveOrg = value.edit();
            saveOrg.putString("orgid", comMod.getOrgID());
            saveOrg.putString("activdate", activDate);
            // apply() writes to disk in the background. The in-memory comMod value set above is
            // what activStatus reads right away.
            saveOrg.apply();

            Toast.makeText(getApplicationContext(),getString(R.string.stLab29),Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(getApplicationContext(),getString(R.string.stMes21),Toast.LENGTH_LONG).show();
        }

        // Runs after both outcomes so the button and label match comMod.
        activStatus();
    }



    private final View.OnClickListener listCode =new View.OnClickListener() {
        public void onClick(View v) {
            runActivCode();
        }
    };


    private void activStatus(){
        Button buyButton = findViewById(R.id.butPayMarket);
        TextView infoText = findViewById(R.id.textLInfo);
        // An empty id means not activated: the buy button stays enabled and stLab28 is shown. Any
        // other id disables the button and shows stLab29.
        if (comMod.getOrgID().equalsIgnoreCase("")){
            //Версия не активирована
            buyButton.setEnabled(true);
            infoText.setText(getString(R.string.stLab28)+"\n") ;
        } else {
            buyButton.setEnabled(false);
            infoText.setText(getString(R.string.stLab29)+"\n") ;
        }
    }



    // The last four digits of a code are derived from the leading part via sin()
    private Boolean isValid(String inputCode){
        // The digits before the last four are parsed as a number n, and the expected code is
        // n*10000 plus the first four decimals of |sin(n)|. For example, "18414": the lead "1"
        // gives n=1, sin(1)=0.84147…, so the key is 8414+10000=18414 and the code passes, while
        // "10000" fails.
        Integer k =inputCode.length();
        Log.i("key 0",k.toString());
        if (k> 4) {
            String key_1 = inputCode.substring(0, k - 4);
            String key_2 = inputCode.substring(k - 4, k);
            Double km = Double.parseDouble(key_1);
            Long key = (long) (Math.abs(Math.sin(km) * 10000)) + km.longValue() * 10000;
            // The key is rebuilt as text, and Long.toString drops leading zeros. So "018414"
            // parses its lead "01" as 1, builds "18414" and fails the match.
            return (key.toString().equalsIgnoreCase(inputCode));
        } else{
            // Inputs of four characters or fewer, the empty string included, are always rejected.
            return false;
        }
    }


    /**
     * The entered text goes unchanged to activProg, which validates it and shows the result.
     * Cancel only closes the dialog.
     */
    private void runActivCode(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.stACode));

// Устанавливаем поле ввода текста
        final EditText input_key = new EditText(this);
        // Asks the keyboard for digits so the entered code is numeric, which the parseDouble call
        // in isValid depends on.
        input_key.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input_key);

        alert.setPositiveButton(getString(R.string.stRepRun), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String inputCode = input_key.getText().toString();
                activProg(inputCode);
            }
        });

        alert.setNegativeButton(getString(R.string.stCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();

    }




}
