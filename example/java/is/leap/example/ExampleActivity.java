package is.leap.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The example's one screen: a title and a buy button, the anchor the example config points at
 * by its id's resource name ("button1").
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Example shop");
        Button buy = new Button(this);
        buy.setId(android.R.id.button1);
        buy.setText("Buy");
        layout.addView(title);
        layout.addView(buy);
        setContentView(layout);
    }
}
