package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

/**
 * Lets the user enter a message and returns it as the activity result.
 */
public class SendMessageActivity extends Activity {
    // Debugging
    private static final String TAG = "MobileGridSendMessage";
    /**
     * While true, every editor action is logged.
     */
    private static final boolean D = true;

    // Return Intent extra
    public static final String BT_MESSAGE_DATA = "com.garrobex.serialmagic.gears.bt_message_data";

    // Member fields
    private EditText mOutEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        // Setup the window
        setContentView(R.layout.send_message);

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);
        
        // Initialize the compose field with a listener for the return key        
        mOutEditText = (EditText) findViewById(R.id.edit_text_out);
        mOutEditText.setOnEditorActionListener(mWriteListener);

        // Initialize the send button with a listener that for click events
        Button sendButton = (Button) findViewById(R.id.button_send);
        sendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Return the entered text and close
                TextView view = (TextView) findViewById(R.id.edit_text_out);
                String message = view.getText().toString();
                sendMessage(message);
                // sendMessage runs before finish() so the OK result is in place when the activity
                // closes.
                finish();
            }
        });        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();    	
    }

   
    /**
     * The action listener for the EditText widget, to listen for the return key
     */
    private OnEditorActionListener mWriteListener =
        new OnEditorActionListener() {
        // event is read only when actionId is IME_NULL; other actions may pass a null event. Enter
        // sets the result but does not close the activity; only the button closes it. Returning
        // true consumes every editor action, so default IME handling never runs.
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // If the action is a key-up event on the return key, send the message
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                sendMessage(message);
            }
            if(D) Log.i(TAG, "END onEditorAction");
            return true;
        }
    };

    /**
     * Sets the message string as the activity result.
     * @param message A string of text to return.
     */
    private void sendMessage(String message) {
        // Return the message as result
    	Intent intent = new Intent(null, 
    		    Uri.parse("content://send_message"  + "/" +  message));
        // The text goes both into the data URI and into this extra. Each call replaces the result,
        // so the last text sent wins.
        intent.putExtra(BT_MESSAGE_DATA, message);
        // Set result
        setResult(Activity.RESULT_OK, intent);                
    }

}
