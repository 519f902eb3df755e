/*
 * Lets the user edit the print settings of one document kind, chosen by the "codeDoc" intent
 * extra, and save them as shared preferences. On creation it reads the stored switch flags and
 * spinner positions from the "options" preferences into six switches and two spinners. For
 * document codes 1, 2 and 3 it shows the switches and the paper spinner; for code 10 it shows only
 * the interval spinner. The save button writes the same keys for the current code through
 * ComMod.setOptions and closes the screen. Switch keys carry a per-document prefix, so each kind
 * keeps its own six flags, while paper_code is shared by all kinds.
 */
package ru.dorvevio.minisklad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Locale;

public class PrintOptions extends AppCompatActivity  {

    private SwitchCompat sw1;
    private SwitchCompat sw2;
    private SwitchCompat sw3;
    private SwitchCompat sw4;
    private SwitchCompat sw5;
    private SwitchCompat sw6;
    private Spinner spinCodePaper;
    private Spinner spinCodeInt;
    private Integer codeDoc=1;// код документа для которого всё происходит: 1-ПРХ ; 2-НКЛ  ; 3-ИНВ ; 10-отчеты

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Every default passed to the getters below applies only when that key has never been
        // saved.
        SharedPreferences sp = getSharedPreferences("options",Context.MODE_PRIVATE);

        sw1 = (SwitchCompat)findViewById(R.id.sw1);
        sw2 = (SwitchCompat)findViewById(R.id.sw2);
        sw3 = (SwitchCompat)findViewById(R.id.sw3);
        sw4 = (SwitchCompat)findViewById(R.id.sw4);
        sw5 = (SwitchCompat)findViewById(R.id.sw5);
        sw6 = (SwitchCompat)findViewById(R.id.sw6);

        spinCodePaper = (Spinner)findViewById(R.id.spinCodePaper);
        spinCodeInt = (Spinner)findViewById(R.id.spinCodeInt);
        // The paper spinner is filled from the codePaper array resource, and its selected position
        // is what later gets saved as paper_code.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this,R.array.codePaper, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCodePaper.setAdapter(adapter);
        // Only a stored 1 restores position 1; any other stored value, such as 2 or the default 0,
        // selects position 0.
        Integer paperCode=sp.getInt("paper_code",0);
        if(paperCode==1)
        {
            spinCodePaper.setSelection(1);
        }
        else
        {
            spinCodePaper.setSelection(0);
        }

        adapter = ArrayAdapter.createFromResource(this,R.array.codeInt, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCodeInt.setAdapter(adapter);
        Integer intCode=sp.getInt("int_code",0);
        // Checks the stored position against the codeInt item count: a stored 4 with only 3 items
        // falls back to position 0, so a shortened array cannot select past its end.
        if(intCode.compareTo(adapter.getCount())<0)
        {
            spinCodeInt.setSelection(intCode);
        }
        else
        {
            spinCodeInt.setSelection(0);
        }

        // Read after the spinners are built and defaulting to 1 when the caller passes no extra; a
        // code other than 1, 2, 3 or 10 leaves every control at its layout state.
        codeDoc = this.getIntent().getIntExtra("codeDoc", 1);

        Button button = (Button) findViewById(R.id.butSavePrintOptions);
        button.setOnClickListener(listSave);

        // sw6 is shown only when the default locale's language is Russian; for code 10 it is
        // hidden again further down regardless of locale.
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
        {
            sw6.setVisibility(View.VISIBLE);
        }
        else
        {
            sw6.setVisibility(View.GONE);
        }

        // Each document code loads its own prefixed keys: switches 5 and 6 default to off and the
        // rest to on. The interval spinner is hidden because int_code is saved only for code 10.
        if(codeDoc==3){
            sw1.setChecked(sp.getBoolean("invoice_print_1",true));
            sw2.setChecked(sp.getBoolean("invoice_print_2",true));
            sw3.setChecked(sp.getBoolean("invoice_print_3",true));
            sw4.setChecked(sp.getBoolean("invoice_print_4",true));
            sw5.setChecked(sp.getBoolean("invoice_print_5",false));
            sw6.setChecked(sp.getBoolean("invoice_print_6",false));
            spinCodeInt.setVisibility(View.GONE);
        }
        if(codeDoc==2){
            sw1.setChecked(sp.getBoolean("nkl_print_1",true));
            sw2.setChecked(sp.getBoolean("nkl_print_2",true));
            sw3.setChecked(sp.getBoolean("nkl_print_3",true));
            sw4.setChecked(sp.getBoolean("nkl_print_4",true));
            sw5.setChecked(sp.getBoolean("nkl_print_5",false));
            sw6.setChecked(sp.getBoolean("nkl_print_6",false));
            spinCodeInt.setVisibility(View.GONE);
        }
        if(codeDoc==1){
            sw1.setChecked(sp.getBoolean("prh_print_1",true));
            sw2.setChecked(sp.getBoolean("prh_print_2",true));
            sw3.setChecked(sp.getBoolean("prh_print_3",true));
            sw4.setChecked(sp.getBoolean("prh_print_4",true));
            sw5.setChecked(sp.getBoolean("prh_print_5",false));
            sw6.setChecked(sp.getBoolean("prh_print_6",false));
            spinCodeInt.setVisibility(View.GONE);
        }
        // Reports need only the interval spinner, so all six switches and the paper spinner are
        // hidden.
        if(codeDoc==10){
            sw1.setVisibility(View.GONE);
            sw2.setVisibility(View.GONE);
            sw3.setVisibility(View.GONE);
            sw4.setVisibility(View.GONE);
            sw5.setVisibility(View.GONE);
            sw6.setVisibility(View.GONE);
            spinCodePaper.setVisibility(View.GONE);
        }
    }

    /**
     * Writes back exactly the keys that the matching branch in onCreate reads, so a key renamed in
     * one place must be renamed in the other. sw6 is saved even while hidden, keeping the value it
     * was loaded with.
     */
    private final View.OnClickListener listSave=new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor ed;
            ed=ComMod.setOptions.edit();

            if(codeDoc==3){
                ed.putBoolean("invoice_print_1",sw1.isChecked());
                ed.putBoolean("invoice_print_2",sw2.isChecked());
                ed.putBoolean("invoice_print_3",sw3.isChecked());
                ed.putBoolean("invoice_print_4",sw4.isChecked());
                ed.putBoolean("invoice_print_5",sw5.isChecked());
                ed.putBoolean("invoice_print_6",sw6.isChecked());
                // paper_code is a single key, so choosing paper here changes it for all three
                // document kinds.
                ed.putInt("paper_code",spinCodePaper.getSelectedItemPosition());
            }
            if(codeDoc==2){
                ed.putBoolean("nkl_print_1",sw1.isChecked());
                ed.putBoolean("nkl_print_2",sw2.isChecked());
                ed.putBoolean("nkl_print_3",sw3.isChecked());
                ed.putBoolean("nkl_print_4",sw4.isChecked());
                ed.putBoolean("nkl_print_5",sw5.isChecked());
                ed.putBoolean("nkl_print_6",sw6.isChecked());
                ed.putInt("paper_code",spinCodePaper.getSelectedItemPosition());
            }
            if(codeDoc==1){
                ed.putBoolean("prh_print_1",sw1.isChecked());
                ed.putBoolean("prh_print_2",sw2.isChecked());
                ed.putBoolean("prh_print_3",sw3.isChecked());
                ed.putBoolean("prh_print_4",sw4.isChecked());
                ed.putBoolean("prh_print_5",sw5.isChecked());
                ed.putBoolean("prh_print_6",sw6.isChecked());
                ed.putInt("paper_code",spinCodePaper.getSelectedItemPosition());
            }

            // Code 10 saves only the interval position and leaves every switch and paper key
            // untouched.
            if(codeDoc==10){
                ed.putInt("int_code",spinCodeInt.getSelectedItemPosition());
            }
            // apply queues the write without blocking, and finish returns to the caller without
            // setting a result.
            ed.apply();
            finish();
        }
    };

}
