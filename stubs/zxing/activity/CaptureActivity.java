// Stand-in for the camera scanner screen (a device): a plain screen where the code is typed; OK
// returns the text as the extra qr_scan_result, as the scanner does with what it reads.
package zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText codeET = new EditText(this);
        codeET.setHint("code");
        Button okBtn = new Button(this);
        okBtn.setText("OK");
        okBtn.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("qr_scan_result", codeET.getText().toString());
            setResult(RESULT_OK, data);
            finish();
        });
        layout.addView(codeET);
        layout.addView(okBtn);
        setContentView(layout);
    }
}
