package au.com.welberel.readtext2me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * The launcher screen: what the app does, the way to its settings, and the about text when
 * started with the boolean extra Main.ShowAbout.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getIntent().getBooleanExtra("Main.ShowAbout", false)) {
            TextView aboutText = findViewById(R.id.about_text);
            aboutText.setText(getString(R.string.about_version, "2.7.8") + "\n" + getString(R.string.about_build, 889));
            aboutText.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.open_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }
}
