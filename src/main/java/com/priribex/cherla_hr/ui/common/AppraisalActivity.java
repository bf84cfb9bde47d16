package com.priribex.cherla_hr.ui.common;

/**
 * Opened by notification code; the plainest screen, titled by its manifest label.
 */
public class AppraisalActivity extends PlainActivity {
}
