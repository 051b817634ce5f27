/*
 * Shows a full-screen dialog that lists title and content pairs from a map, one inflated row per
 * entry, with a button that dismisses it. The constructor creates the dialog once with the sign-in
 * style, and show fills and displays it.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.utils.SafeDialog;

import java.util.Iterator;
import java.util.Map;

public class CommitmentInfoDialog {

    final Activity activity;
    final SafeDialog dialog;


    public CommitmentInfoDialog(Activity activity) {
        this.activity = activity;
        this.dialog = new SafeDialog(activity, R.style.signin_dialog);
    }

    /**
     * Each call inflates a fresh root, so rows from an earlier call are not carried over. Rows
     * follow the map's key iteration order: a HashMap gives no fixed order, while a LinkedHashMap
     * keeps insertion order. An empty map shows the dialog with only the button.
     */
    public void show(final Map<String,String> commitment){
        // Sizes the window to fill the screen in both directions before the content is set.
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        View root = View.inflate(activity, R.layout.dialog_commitment, null);

        Iterator<String> it = commitment.keySet().iterator();
        while (it.hasNext()){
            String textTitel = it.next();
            String textContent = commitment.get(textTitel);

            View commitmentView = View.inflate(activity, R.layout.lay_commitment_info_item,null);
            TextView textTitelView = (TextView)commitmentView.findViewById(R.id.text_assure_title);
            textTitelView.setText(textTitel);
            TextView textContentView = (TextView)commitmentView.findViewById(R.id.text_assure_content);
            textContentView.setText(textContent);

            LinearLayout lay = (LinearLayout)root.findViewById(R.id.lay_commitment_info);
            lay.addView(commitmentView);
        }

        root.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(root);
        // Touches outside the dialog do not close it, so the button's dismiss is the close path
        // shown here.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
