/*
 * Shows one help text chosen by the integer "codeHelp" extra. The matching raw resource is opened,
 * read byte by byte into a string, rendered as HTML in a TextView, and the screen is closed by its
 * button. Codes 1 to 6 and 101 to 103 each have their own resource, and any other value, including
 * a missing extra, shows the default one. A read failure leaves the text empty.
 */
package ru.dorvevio.minisklad;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class HelpInfo extends AppCompatActivity {

    // переменные
    private ComMod comMod = new ComMod();   // модули общего назначения
    private Integer codeHelp = 0;   // код информации
    private Button butClose; // кнопка закрыть

    // обработчик нажатия кнопки закрыть
    private View.OnClickListener listClose = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_info);

        // получаем код из вызвавшей активности
        Intent intent = getIntent();
        // A missing extra gives 0, which falls to the default resource in the switch below.
        codeHelp = intent.getIntExtra("codeHelp", 0);

        // находим компоненты интерфейса
        TextView helpTextI = (TextView) findViewById(R.id.textHelp);

        String inT = "";
        try {

            InputStream inputStream;
            Resources res = getResources();
            switch (codeHelp) {
                case 1:
                    inputStream = res.openRawResource(R.raw.oper01);
                    break;
                case 2:
                    inputStream = res.openRawResource(R.raw.oper02);
                    break;
                case 3:
                    inputStream = res.openRawResource(R.raw.oper03);
                    break;
                case 4:
                    inputStream = res.openRawResource(R.raw.oper04);
                    break;
                case 5:
                    inputStream = res.openRawResource(R.raw.oper05);
                    break;
                case 6:
                    inputStream = res.openRawResource(R.raw.oper06);
                    break;
                case 101:
                    inputStream = res.openRawResource(R.raw.rep101);
                    break;
                case 102:
                    inputStream = res.openRawResource(R.raw.rep102);
                    break;
                case 103:
                    inputStream = res.openRawResource(R.raw.rep103);
                    break;

                default:
                    inputStream = res.openRawResource(R.raw.not);
                    break;
            }
            // If reading throws, inT is reset to an empty string and the view shows nothing.
            inT = convertStreamToString(inputStream);
            inputStream.close();
        } catch (IOException ioe) {
            inT = "";
        }
        // The resource text is taken as HTML, so its markup becomes styled text.
        Spanned sp = Html.fromHtml(inT);

        helpTextI.setText(sp);

        // присваиваем обработчики кнопкам
        butClose = (Button) findViewById(R.id.butClose);
        butClose.setOnClickListener(listClose);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // чтение текста
    private String convertStreamToString(InputStream is) throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads single bytes until read returns -1 at the end of the stream.
        int i = is.read();
        while (i != -1) {
            baos.write(i);
            i = is.read();
        }
        // Bytes are decoded with the platform default charset, which is UTF-8 on Android.
        return baos.toString();
    }
}
