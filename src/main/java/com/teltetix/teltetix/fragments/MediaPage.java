/*
 * Builds one dashboard page whose type number lives in the fragment arguments. Type 2 shows a
 * single button that starts the WhatsappStatuses screen. Every other type shows a link field and a
 * download button: a non-empty trimmed link opens a progress dialog and hands the link, type and
 * dialog to JsoupHelper. On type 1 a switch shows the service state saved in SharedPrefs and
 * starts or stops InstaService. On the other link pages the switch is hidden.
 */
package com.teltetix.teltetix.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.teltetix.teltetix.R;
import com.teltetix.teltetix.prefrences.SharedPrefs;
import com.teltetix.teltetix.scrapp.JsoupHelper;
import com.teltetix.teltetix.service.InstaService;
import com.teltetix.teltetix.whats.WhatsappStatuses;

/**
 * One dashboard page. Type 0 (Facebook) and 1 (Instagram) take a pasted link to JsoupHelper of
 * the same type; Instagram also switches InstaService. Type 2 opens the WhatsApp statuses.
 */
public class MediaPage extends Fragment {

    /**
     * This is the factory Pager uses. Because the type travels in a Bundle rather than a field, it
     * is kept when the framework recreates the fragment.
     */
    public static MediaPage newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        MediaPage page = new MediaPage();
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on newInstance having set the arguments; a MediaPage built with the plain
        // constructor has none.
        final int type = getArguments().getInt("type");
        if (type == 2) {
            View view = inflater.inflate(R.layout.page_whatsapp, container, false);
            view.findViewById(R.id.statuses).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), WhatsappStatuses.class));
                }
            });
            return view;
        }
        View view = inflater.inflate(R.layout.page_download, container, false);
        final EditText link = view.findViewById(R.id.link);
        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = link.getText().toString().trim();
                // A blank or whitespace-only link, such as " ", trims to empty and only shows a
                // toast, with no dialog or task created.
                if (url.isEmpty()) {
                    Toast.makeText(getActivity(), "Paste a link first", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A new dialog is made on each tap and passed on together with the page type, so
                // closing it is left to JsoupHelper.
                ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setMessage("Fetching...");
                dialog.show();
                new JsoupHelper(getActivity(), url, type, dialog).ExecuteTask();
            }
        });
        Switch service = view.findViewById(R.id.service);
        if (type == 1) {
            // The checked state is set before the listener is attached, so restoring the saved
            // state neither starts nor stops the service.
            service.setChecked(SharedPrefs.getInstance(getActivity()).getServiceSavedState());
            service.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean on) {
                    // Only starts or stops InstaService; nothing here writes the saved state that
                    // was read above.
                    Intent intent = new Intent(getActivity(), InstaService.class);
                    if (on)
                        getActivity().startService(intent);
                    else
                        getActivity().stopService(intent);
                }
            });
        } else {
            // The switch is part of the shared download layout, so pages other than type 1 hide
            // it.
            service.setVisibility(View.GONE);
        }
        return view;
    }
}
