/*
 * Lets the user pick one of six app languages and restarts the app in the chosen one. onCreate
 * looks up the views, reads the "incoming_source" extra to choose between the settings layout and
 * the first-run layout, and marks the saved language. Each row tap goes through selectLanguage,
 * which stores the code in selectedLanguage and restyles all six rows so only one looks checked.
 * Nothing is saved until the confirm row is tapped; saveAndRestart then stores and applies
 * selectedLanguage and relaunches SplashScreenActivity in a fresh task. findViews must run before
 * setClickListeners and selectLanguage, because both use the view fields it fills.
 */
package com.ixdevex.notificationhistorylog.views.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import app.base.LocalizedActivity;

import app.message.LanguageHelper;

import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import r3.PremiumUtils;

public class LanguageSelectionActivity extends LocalizedActivity {

    /**
     * There is one text, row layout and check icon per language; all stay null until findViews
     * runs after setContentView.
     */
    TextView englishText, frenchText, indonesianText,
            portugueseText, spanishText, turkishText, titleText;
    RelativeLayout englishLayout, frenchLayout,
            indonesianLayout, portugueseLayout, spanishLayout, turkishLayout, confirmLayout, settingsHintLayout;
    AppCompatImageView englishCheck, frenchCheck,
            indonesianCheck, portugueseCheck, spanishCheck, turkishCheck;
    /**
     * selectedLanguage starts as the saved language, changes with each row tap and is read once by
     * saveAndRestart. incomingSource only decides which layout variant onCreate shows.
     */
    String incomingSource, selectedLanguage;
    Toolbar toolbar;

    Activity activity;
    /**
     * Holds the application context, not this activity. It is used for resources, saved settings
     * and the restart intent.
     */
    Context context;
    /**
     * Passed as the first argument to every CommonUtils.logEvent call in this class.
     */
    String logTag = "Language Selection Activity";

    /**
     * Every listener is a method reference taking the tapped View. Confirm goes to saveAndRestart
     * and the six rows go to selectLanguage. The layout fields are dereferenced here, so findViews
     * must already have run.
     */
    private void setClickListeners() {
        englishLayout.setOnClickListener(this::selectEnglish);
        frenchLayout.setOnClickListener(this::selectFrench);
        indonesianLayout.setOnClickListener(this::selectIndonesian);
        portugueseLayout.setOnClickListener(this::selectPortuguese);
        spanishLayout.setOnClickListener(this::selectSpanish);
        turkishLayout.setOnClickListener(this::selectTurkish);
        confirmLayout.setOnClickListener(this::confirmSelection);
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
        settingsHintLayout = findViewById(R.id.back_press_help_hint_layout);
        englishLayout = findViewById(R.id.english_layout);
        frenchLayout = findViewById(R.id.french_layout);
        indonesianLayout = findViewById(R.id.indonesian_layout);
        portugueseLayout = findViewById(R.id.portuguese_layout);
        spanishLayout = findViewById(R.id.spanish_layout);
        turkishLayout = findViewById(R.id.turkish_layout);
        confirmLayout = findViewById(R.id.confirm_layout);

        englishCheck = findViewById(R.id.english_check);
        frenchCheck = findViewById(R.id.french_check);
        indonesianCheck = findViewById(R.id.indonesian_check);
        portugueseCheck = findViewById(R.id.portuguese_check);
        spanishCheck = findViewById(R.id.spanish_check);
        turkishCheck = findViewById(R.id.turkish_check);

        englishText = findViewById(R.id.english_link);
        frenchText = findViewById(R.id.french_link);
        indonesianText = findViewById(R.id.indonesian_link);
        portugueseText = findViewById(R.id.portuguese_link);
        spanishText = findViewById(R.id.spanish_link);
        turkishText = findViewById(R.id.turkish_link);

        titleText = findViewById(R.id.languages_selection_title);
    }

    /**
     * Each of the six row handlers ignores the View and passes a fixed code. A tap only changes
     * the on-screen mark and selectedLanguage; the setting is not saved until confirm.
     */
    private void selectEnglish(View view) {
        selectLanguage("en");
    }

    private void selectFrench(View view) {
        selectLanguage("fr");
    }

    private void selectIndonesian(View view) {
        selectLanguage("in");
    }

    private void selectPortuguese(View view) {
        selectLanguage("pt");
    }

    private void selectSpanish(View view) {
        selectLanguage("es");
    }

    private void selectTurkish(View view) {
        selectLanguage("tr");
    }

    private void confirmSelection(View view) {
        saveAndRestart();
    }

    /**
     * Checked means bold text and a visible tick. Unchecked hides the tick with INVISIBLE rather
     * than GONE, so the row keeps its size. The other five setters follow the same pattern.
     */
    private void setEnglishChecked(boolean check) {
        if (check) {
            englishText.setTypeface(englishText.getTypeface(), Typeface.BOLD);
            englishCheck.setVisibility(View.VISIBLE);
        } else {
            // Passing a bold typeface with style NORMAL would leave it bold, so a non-bold variant
            // is made with Typeface.create first.
            englishText.setTypeface(Typeface.create(englishText.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            englishCheck.setVisibility(View.INVISIBLE);
        }
    }

    private void setFrenchChecked(boolean check) {
        if (check) {
            frenchText.setTypeface(frenchText.getTypeface(), Typeface.BOLD);
            frenchCheck.setVisibility(View.VISIBLE);
        } else {
            frenchText.setTypeface(Typeface.create(frenchText.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            frenchCheck.setVisibility(View.INVISIBLE);
        }
    }

    private void setIndonesianChecked(boolean check) {
        if (check) {
            indonesianText.setTypeface(indonesianText.getTypeface(), Typeface.BOLD);
            indonesianCheck.setVisibility(View.VISIBLE);
        } else {
            indonesianText.setTypeface(Typeface.create(indonesianText.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            indonesianCheck.setVisibility(View.INVISIBLE);
        }
    }

    private void setPortugueseChecked(boolean check) {
        if (check) {
            portugueseText.setTypeface(portugueseText.getTypeface(), Typeface.BOLD);
            portugueseCheck.setVisibility(View.VISIBLE);
        } else {
            portugueseText.setTypeface(Typeface.create(portugueseText.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            portugueseCheck.setVisibility(View.INVISIBLE);
        }
    }

    private void setSpanishChecked(boolean check) {
        if (check) {
            spanishText.setTypeface(spanishText.getTypeface(), Typeface.BOLD);
            spanishCheck.setVisibility(View.VISIBLE);
        } else {
            spanishText.setTypeface(Typeface.create(spanishText.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            spanishCheck.setVisibility(View.INVISIBLE);
        }
    }

    private void setTurkishChecked(boolean check) {
        if (check) {
            turkishText.setTypeface(turkishText.getTypeface(), Typeface.BOLD);
            turkishCheck.setVisibility(View.VISIBLE);
        } else {
            turkishText.setTypeface(Typeface.create(turkishText.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            turkishCheck.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Exactly one row ends up checked. For example, "pt" sets selectedLanguage to "pt", bolds
     * Portuguese with its tick and clears the other five.
     */
    private void selectLanguage(String language) {
        switch (language) {
            case "en":
                selectedLanguage = "en";
                setEnglishChecked(true);
                setFrenchChecked(false);
                setIndonesianChecked(false);
                setPortugueseChecked(false);
                setSpanishChecked(false);
                setTurkishChecked(false);
                break;
            case "fr":
                selectedLanguage = "fr";
                setEnglishChecked(false);
                setFrenchChecked(true);
                setIndonesianChecked(false);
                setPortugueseChecked(false);
                setSpanishChecked(false);
                setTurkishChecked(false);
                break;
            case "in":
                selectedLanguage = "in";
                setEnglishChecked(false);
                setFrenchChecked(false);
                setIndonesianChecked(true);
                setPortugueseChecked(false);
                setSpanishChecked(false);
                setTurkishChecked(false);
                break;
            case "pt":
                selectedLanguage = "pt";
                setEnglishChecked(false);
                setFrenchChecked(false);
                setIndonesianChecked(false);
                setPortugueseChecked(true);
                setSpanishChecked(false);
                setTurkishChecked(false);
                break;
            case "es":
                selectedLanguage = "es";
                setEnglishChecked(false);
                setFrenchChecked(false);
                setIndonesianChecked(false);
                setPortugueseChecked(false);
                setSpanishChecked(true);
                setTurkishChecked(false);
                break;
            case "tr":
                selectedLanguage = "tr";
                setEnglishChecked(false);
                setFrenchChecked(false);
                setIndonesianChecked(false);
                setPortugueseChecked(false);
                setSpanishChecked(false);
                setTurkishChecked(true);
                break;
            // Any code outside the six, such as a stored "de", falls back to English. After this
            // call selectedLanguage is therefore always one of the six codes.
            default:
                selectedLanguage = "en";
                setEnglishChecked(true);
                setFrenchChecked(false);
                setIndonesianChecked(false);
                setPortugueseChecked(false);
                setSpanishChecked(false);
                setTurkishChecked(false);
                break;
        }
    }

    /**
     * The choice is saved before it is applied and logged, so the relaunched app reads the new
     * value.
     */
    private void saveAndRestart() {
        CommonUtils.saveAppLanguage(context, selectedLanguage);
        LanguageHelper.applyLanguage(context, selectedLanguage);
        CommonUtils.logEvent(logTag, "Message", "Chosen Language " + selectedLanguage);

        // Restart the app from the splash screen
        Intent intent = new Intent(context, SplashScreenActivity.class);
        // CLEAR_TASK only works together with NEW_TASK; together they drop every existing activity
        // so all screens are rebuilt in the new language. NO_ANIMATION skips the transition, and
        // finish() closes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_selection);

        PremiumUtils.showInterstitialAd2(this);
        activity = this;
        // Application context rather than the activity is kept for resource lookups and the
        // restart intent.
        context = getApplicationContext();

        findViews();

        // The extra must be present, because equals is called on it directly.
        // "incoming_source_settings" shows the toolbar with an up arrow, hides the hint and swaps
        // the title. Any other value hides the toolbar.
        incomingSource = getIntent().getStringExtra("incoming_source");
        if (incomingSource.equals("incoming_source_settings")) {
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
            // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns
            // it here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            settingsHintLayout.setVisibility(View.GONE);
            titleText.setText(context.getResources().getString(R.string.languages_help_title));
            CommonUtils.logEvent(logTag, "Source", "Settings");
        } else {
            toolbar.setVisibility(View.GONE);
            CommonUtils.logEvent(logTag, "Source", "Splash Screen");
        }
        // Passing this through selectLanguage normalises unknown codes. A stored "de" becomes "en"
        // before it is logged as the default.
        selectedLanguage = CommonUtils.getAppLanguage(context);

        setClickListeners();
        selectLanguage(selectedLanguage);

        CommonUtils.logEvent(logTag, "Message", "Language Selection Activity Opened");
        CommonUtils.logEvent(logTag, "Message", "Default Language is " + selectedLanguage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow hands off to closeActivity and consumes the event. Other items go
        // to the superclass.
        if (id == android.R.id.home) {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
