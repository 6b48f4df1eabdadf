/*
 * Concrete file transfer screen; all of its behavior comes from BaseFileTransferActivity.
 */
package com.evrebex.link.activities;

import com.evrebex.liblink.activities.BaseFileTransferActivity;

public class FileTransferActivity extends BaseFileTransferActivity {
}
