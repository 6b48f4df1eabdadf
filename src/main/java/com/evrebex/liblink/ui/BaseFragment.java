/*
 * Empty abstract Fragment base shared by the About, Feedback and general settings fragments.
 */
package com.evrebex.liblink.ui;

import android.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
