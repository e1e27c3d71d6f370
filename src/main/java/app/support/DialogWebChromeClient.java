/*
 * Replaces the WebView's own JavaScript alert, confirm and prompt dialogs with native AlertDialogs
 * built on the WebView's context. Each handler returns true, which tells the WebView that the app
 * will finish the JsResult itself. Alert finishes it at once; confirm and prompt finish it from
 * the button and cancel callbacks.
 */
package app.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

public class DialogWebChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(message).create().show();
        // The result is confirmed right after show(), so the script resumes while the dialog,
        // which has only a title and no buttons, is still on screen.
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        final Context context = view.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The negative button calls cancel() rather than dismiss() so that the one
        // OnCancelListener reports result.cancel(). Back press and outside taps, allowed by
        // setCancelable(true), take the same path. Dismissing after a confirm does not fire that
        // listener, so the JsResult gets exactly one answer.
        builder.setTitle(message)
                .setCancelable(true)
                .setPositiveButton(context.getString(android.R.string.ok),
                        (DialogInterface dialog, int which) -> {
                            result.confirm();
                            dialog.dismiss();
                        })
                .setNegativeButton(context.getString(android.R.string.cancel),
                        (DialogInterface dialog, int which) -> dialog.cancel())
                .setOnCancelListener((DialogInterface dialog) -> result.cancel());
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {

        final Context context = view.getContext();
        final EditText input = new EditText(context);
        // The field accepts digits only, and defaultValue is never placed in it.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(message)
                .setView(input)
                .setCancelable(true)
                .setPositiveButton(context.getString(android.R.string.ok),
                        (DialogInterface dialog, int which) -> {
                            // The typed text becomes the prompt's return value, and an untouched
                            // field gives the empty string.
                            result.confirm(input.getText().toString());
                            dialog.dismiss();
                        })
                .setNegativeButton(context.getString(android.R.string.cancel),
                        (DialogInterface dialog, int which) -> dialog.cancel())
                .setOnCancelListener((DialogInterface dialog) -> result.cancel());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return true;
    }

}
