/*
 * A settings preference that opens a dialog with a comment box. On OK, it composes a plain-text
 * email containing the comment followed by device and app details, and opens the system chooser to
 * send it. Cancelling does nothing. If no handler is found, or any other error is thrown, the user
 * sees a Toast instead.
 */
package com.valvania.lan.scanner.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valvania.lan.scanner.R;

import java.util.ArrayList;
import java.util.List;

public class SendReport extends DialogPreference {

    private EditText commentField;
    private boolean reportPending = false;
    /**
     * Kept so onDialogClosed can read resources and start the chooser activity.
     */
    private Context context;

    public SendReport(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.report_log_dialog);
        this.context = context;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Set each time the dialog view is bound. onDialogClosed reads it afterwards.
        commentField = view.findViewById(R.id.editComment);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Return if change was cancelled
        if (!positiveResult) {
            return;
        }

        List<String> list = new ArrayList<String>();
        list.add("==============================\n");
        // The "kk" pattern is the 1–24 hour, so midnight prints as 24.
        list.add(DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis())+"\n");
        list.add("Model:"+Build.MANUFACTURER+ " " + Build.MODEL+"\n");
        list.add("System Version:"+Build.VERSION.RELEASE+"/"+Build.VERSION.SDK_INT+"\n");
        list.add("Brand:"+Build.DISPLAY+"\n");
        // Integer division truncates to whole minutes, so 5,399,999 ms becomes 89 min.
        // elapsedRealtime includes deep sleep, while uptimeMillis below does not.
        list.add("Boot:"+SystemClock.elapsedRealtime()/1000/60+" min\n");
        list.add("On Use:"+SystemClock.uptimeMillis()/1000/60+" min\n");
        try {
            // If the package lookup throws, this line is left out and the rest of the report is
            // still sent.
            list.add("App Version:"+context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode +"\n");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        list.add("==============================\n");

        final Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] {"reports@mail.example"});
        String mailSubject = context.getResources().getString(R.string.app_name) + " " + context.getResources().getString(R.string.mail_subject_report_log);
        email.putExtra(Intent.EXTRA_SUBJECT, mailSubject);

        // List.toString adds brackets and ", " between entries, so ["a\n", "b\n"] becomes "[a\n,
        // b\n]". Each line after the first therefore starts with a comma.
        email.putExtra(Intent.EXTRA_TEXT, "" + commentField.getText() + "\n\n\n\n"+list.toString()+"\n\nThank You !!\n\n");

        try {
            // the user can choose the email client
            context.startActivity(Intent.createChooser(email, "Send report..."));
        }
        catch (ActivityNotFoundException ex) {
            Toast toast = Toast.makeText(context, "There are no email clients installed.",
                    Toast.LENGTH_SHORT);
            toast.show();
        }
        catch (Throwable tx)
        {
            Toast toast = Toast.makeText(context, "Request failed: "+tx.toString(),
                    Toast.LENGTH_LONG);

            toast.show();
        }
    }
}
