/*
 * Shows a static screen: onCreateView inflates the fragment_info_1 layout without attaching it to
 * the container, because the fragment manager attaches the returned view.
 */
package com.cyreren.tmark.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyreren.tmark.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class FragmentInfo1 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_info_1, container, false);

        return rootView;
    }
}
