package com.minodor.animatemefree.fragments;

import android.support.v4.app.Fragment;

/**
 * The pager's third page; Main's adapter never counts it in, so it has no content of its own.
 */
public class Store extends Fragment {
}
