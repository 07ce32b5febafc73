/*
 * Shows a dialog with a live camera barcode scanner and passes the first decoded text to its host,
 * then closes. onAttach requires the host to implement the listener and throws otherwise. The
 * scanner view is added to the layout in onViewCreated, and the camera runs only between onResume
 * and onPause.
 */
package com.norlalix.autocontrol.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlalix.autocontrol.R;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Fragment de lectura del Qr
 */
public class QrReaderFragmentDialog extends DialogFragment implements ZXingScannerView.ResultHandler {

    // Constructor vacio obligatorio para que el sistema pueda recrear el DialogFragment
    public QrReaderFragmentDialog() {
    }

    /**
     * Created in code, not inflated, and placed inside the layout's content container.
     */
    private ZXingScannerView mScannerView;
    /**
     * Set in onAttach and cleared in onDetach, so it is only valid while the dialog is attached.
     */
    private QrReaderFragmentDialogListener mListener;

    public static QrReaderFragmentDialog newInstance(String param1, String param2) {
        QrReaderFragmentDialog fragment = new QrReaderFragmentDialog();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_qr_reader, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mScannerView = new ZXingScannerView(getContext());
        ViewGroup content = view.findViewById(R.id.fragment_qr_reader_layout_content);
        content.addView(mScannerView);

        {
            View v = view.findViewById(R.id.fragment_qr_reader_button_cancel);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickCancelButton(v);
                }
            });
        }
    }

    private void onClickCancelButton(View v) {
        Dialog dialog = getDialog();
        // Cancel just closes the dialog; the listener is not notified.
        dialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        // The camera is started on resume and stopped on pause, so it is released whenever the
        // dialog is not in the foreground.
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof QrReaderFragmentDialogListener) {
            mListener =  (QrReaderFragmentDialogListener) context;
        } else {
            // Failing at attach time exposes a host that cannot receive results before any scan
            // happens.
            throw new RuntimeException("Debe implementar "+QrReaderFragmentDialogListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The host gets the text before the dialog dismisses itself.
        mListener.onQrReaded(rawResult.getText());
        dismiss();
    }

    public interface QrReaderFragmentDialogListener {
        void onQrReaded(String value);
    }
}
