package com.cyreren.tmark;

/**
 * Started by ProductInfoActivity.edit in My Selection mode, which no layout of that mode reaches;
 * nothing tells what it edits, so it shows nothing.
 */
public class EditNotesActivity extends AbstractFullscreenActivity {
}
