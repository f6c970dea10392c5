/*
 * onCreate reads the given options, or fresh defaults, and builds the whole form in code inside a
 * scroll view, keeping each input widget in a field. onOkClick reads those fields back into a new
 * TableOptions, returns it as the result and finishes. The game type is stored as a
 * Cribbage.GameType ordinal. The points limit is stored as a code: 1 for 61 and 2 for 121.
 */
package com.syvavex.cribbage.mainhall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gcgames.cribbage.R;
import com.syvavex.base.model.TableOptions;
import com.syvavex.cribbage.Cribbage;

/**
 * Edits the table options it is given as DEFAULT_OPTIONS and returns them as TABLE_OPTIONS on OK;
 * back returns nothing. The given options are left as they are.
 */
public class CreateTableActivity extends Activity {
    /**
     * Every add helper appends to this column, so the order of calls in onCreate is the order on
     * screen.
     */
    private LinearLayout layout;
    private RadioButton fiveCard;
    private RadioButton sixCard;
    private RadioButton points61;
    private RadioButton points121;
    private CheckBox manualScoring;
    private CheckBox discardDisplayed;
    private EditText cost;
    private EditText timeLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra, the form starts from a new TableOptions.
        TableOptions options = (TableOptions)getIntent().getSerializableExtra("DEFAULT_OPTIONS");
        if (options == null) {
            options = new TableOptions();
        }

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        RadioGroup gameType = addGroup();
        // A button is checked only when the stored ordinal matches. If neither matches, the group
        // starts with nothing checked.
        fiveCard = addRadio(gameType, R.string.create_table_five_card, options.gameType == Cribbage.GameType.FIVE_CARD.ordinal());
        sixCard = addRadio(gameType, R.string.create_table_six_card, options.gameType == Cribbage.GameType.SIX_CARD.ordinal());
        RadioGroup points = addGroup();
        // maxPoints is a code, not a score: 1 checks the 61 button and 2 checks the 121 button.
        points61 = addRadio(points, R.string.create_table_61, options.maxPoints == 1);
        points121 = addRadio(points, R.string.create_table_121, options.maxPoints == 2);
        manualScoring = addCheckBox(R.string.create_table_manual_scoring, options.manualScoring);
        discardDisplayed = addCheckBox(R.string.create_table_discard_displayed, options.discardDisplayed);
        cost = addNumber(R.string.create_table_cost, options.cost);
        timeLimit = addNumber(R.string.create_table_time_limit, options.timeLimit);

        Button ok = new Button(this);
        ok.setText(R.string.create_table_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClick();
            }
        });
        layout.addView(ok);

        // The column sits inside a ScrollView, so the OK button can still be reached when the form
        // is taller than the screen.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    private void onOkClick() {
        // A new object is filled in, so the options that were passed in stay unchanged. With no
        // radio checked in a group, that field keeps its TableOptions default.
        TableOptions options = new TableOptions();
        if (fiveCard.isChecked()) {
            options.gameType = Cribbage.GameType.FIVE_CARD.ordinal();
        }
        else if (sixCard.isChecked()) {
            options.gameType = Cribbage.GameType.SIX_CARD.ordinal();
        }
        if (points61.isChecked()) {
            options.maxPoints = 1;
        }
        else if (points121.isChecked()) {
            options.maxPoints = 2;
        }
        options.manualScoring = manualScoring.isChecked();
        options.discardDisplayed = discardDisplayed.isChecked();
        options.cost = readNumber(cost);
        options.timeLimit = readNumber(timeLimit);

        Intent data = new Intent();
        data.putExtra("TABLE_OPTIONS", options);
        // Only this path sets a result. Leaving with back keeps the Activity default of
        // RESULT_CANCELED with no data.
        setResult(RESULT_OK, data);
        finish();
    }

    private RadioGroup addGroup() {
        RadioGroup group = new RadioGroup(this);
        layout.addView(group);
        return group;
    }

    private RadioButton addRadio(RadioGroup group, int text, boolean checked) {
        RadioButton button = new RadioButton(this);
        // RadioGroup.check selects a button by id, so each button needs a unique id for the
        // initial check to work.
        button.setId(View.generateViewId());
        button.setText(text);
        group.addView(button);
        // The button is checked after it is added, so the group holds it when check looks up the
        // id.
        if (checked) {
            group.check(button.getId());
        }
        return button;
    }

    private CheckBox addCheckBox(int text, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(text);
        box.setChecked(checked);
        layout.addView(box);
        return box;
    }

    private EditText addNumber(int label, int value) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        layout.addView(labelView);
        EditText field = new EditText(this);
        // The number keyboard allows digits only, but the field can still be left empty, which
        // readNumber turns into 0.
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setText(String.valueOf(value));
        layout.addView(field);
        return field;
    }

    /** A number field's value; 0 when empty or too long to be a number. */
    private static int readNumber(EditText field) {
        try {
            // For example, " 30 " gives 30, an empty field gives 0, and "99999999999" is too large
            // for an int, so it also gives 0.
            return Integer.parseInt(field.getText().toString().trim());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }
}
