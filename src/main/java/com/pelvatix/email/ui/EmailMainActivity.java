/*
 * An activity with no behaviour beyond what AppBaseActivity provides.
 */
package com.pelvatix.email.ui;

import com.pelvatix.thebe.activity.AppBaseActivity;

public class EmailMainActivity extends AppBaseActivity {
}
