/*
 * A bottom sheet that lets the user pick a reason for reporting a profile, add free text, and send
 * the report through the shared data manager on FentenexBaseActivity. newInstance stores the
 * reported uid and type in the arguments Bundle, and onCreate reads them back, so they survive
 * when the framework recreates the fragment through the public no-arg constructor. onCreateView
 * inflates the layout, caches the views in initUI and wires the listeners in initButtons. Checking
 * a reason enables the report button. Clicking it sends the report, shows a thank-you toast, logs
 * an analytics event, hides the keyboard and dismisses the sheet.
 */
package com.fentenex.csa.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.csa.R;

/**
 * Bottom sheet for reporting a profile
 */
public class ReportProfileFragment extends BottomSheetDialogFragment {
    private static final String TAG = "ReportProfileFragment";
    /**
     * Argument keys written by newInstance and read by onCreate, so both places must use the same
     * key.
     */
    private static final String ARG_REPORTED_UID = "reportedUid";
    private static final String ARG_TYPE = "type";

    private String reportedUid;
    /**
     * Passed unchanged as the type argument of requestReportAbuse; this class never interprets it.
     */
    private int type;

    private View rootView;
    private View thumb;
    private TextView title;
    private TextView text;
    private EditText more;
    private RadioGroup radioGroup;
    private Button report;

    /**
     * Used by the framework when it recreates the fragment; onCreate restores the fields from
     * the arguments Bundle.
     */
    public ReportProfileFragment() {
    }

    /**
     * Only reachable through newInstance, which also stores the uid and type in the
     * arguments Bundle.
     */
    private ReportProfileFragment(String reportedUid, int type) {
        this.reportedUid = reportedUid;
        this.type = type;
    }

    /**
     * The Bundle is what carries the values across recreation; the fields set by the private
     * constructor only cover this first instance.
     */
    public static ReportProfileFragment newInstance(String reportedUid, int type) {
        ReportProfileFragment fragment = new ReportProfileFragment(reportedUid, type);
        Bundle args = new Bundle();
        args.putString(ARG_REPORTED_UID, reportedUid);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            reportedUid = args.getString(ARG_REPORTED_UID);
            type = args.getInt(ARG_TYPE);
        }
        // Called in onCreate, before the dialog exists, so that BottomSheetDialogStyle applies
        // when the dialog is built.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialogfragment_bottom_profilereport, container, false);

        initUI(rootView);

        initButtons();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, including swipe-down or tapping outside, so the keyboard also
        // closes when no report was sent.
        KeyboardUtils.hideKeyboard(getActivity());

        super.onDismiss(dialog);
    }

    /**
     * Find and cache views
     */
    private void initUI(final View rootView) {
        thumb = rootView.findViewById(R.id.reportabuse_thumb);

        title = (TextView) rootView.findViewById(R.id.reportabuse_title);
        text = (TextView) rootView.findViewById(R.id.reportabuse_text);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.reportabuse_radiogroup);
        more = (EditText) rootView.findViewById(R.id.reportabuse_tellusmore);
        report = (Button) rootView.findViewById(R.id.reportabuse_report);

        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog, and
        // getDialog returns it here because the dialog is created before onCreateView runs.
        final BottomSheetDialog dialog = (BottomSheetDialog)getDialog();
        BottomSheetBehavior behavior = dialog.getBehavior();
        // Swaps the drag handle's background: dark secondary while the sheet is being slid, grey
        // whenever its state changes.
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                thumb.setBackgroundResource(R.drawable.bg_rounded_grey4);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                thumb.setBackgroundResource(R.drawable.bg_rounded_darksecondary);
            }
        });
    }

    /**
     * Set up listeners for the reason choice and the report button
     */
    private void initButtons()
    {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked change enables the button, and nothing in this class disables it
                // again.
                report.setEnabled(true);
            }
        });

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                int reason;
                // Maps the checked button id to the numeric reason code sent with the report; for
                // example, the third button gives 11. With nothing checked,
                // getCheckedRadioButtonId returns -1, which falls to the default of 999.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.reportabuse_radiobutton1:
                        reason = 8;
                        break;
                    case R.id.reportabuse_radiobutton2:
                        reason = 10;
                        break;
                    case R.id.reportabuse_radiobutton3:
                        reason = 11;
                        break;
                    case R.id.reportabuse_radiobutton4:
                        reason = 12;
                        break;
                    case R.id.reportabuse_radiobutton5:
                        reason = 13;
                        break;
                    default:
                        reason = 999;
                        break;
                }

                // The free text is sent as typed and may be an empty string; the second argument
                // is always null here.
                FentenexBaseActivity.mDataManager.requestReportAbuse(reportedUid, null, more.getText().toString(), type, reason);
                Toast.makeText(getContext(), getString(R.string.thanks), Toast.LENGTH_LONG).show();

                ((FentenexBaseActivity)getActivity()).googleAnalyticsSendEvent("Feed", "ReportAbuse", "Send");

                // Hides the soft keyboard through the report button's window token before
                // dismissing; onDismiss then hides it again through KeyboardUtils.
                if(report != null)
                {
                    InputMethodManager imm = (InputMethodManager) report.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(report.getWindowToken(), 0);
                }

                dismiss();
            }
        });
    }

}
