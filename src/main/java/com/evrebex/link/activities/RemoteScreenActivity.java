/*
 * Concrete remote screen activity; all of its behavior comes from BaseRemoteScreenActivity.
 */
package com.evrebex.link.activities;

import com.evrebex.liblink.activities.BaseRemoteScreenActivity;

public class RemoteScreenActivity extends BaseRemoteScreenActivity {
}
