/*
 * Screen that lets the user resolve a SolvableException. It reads the exception from its launch
 * intent, asks the subclass to register exception-to-fragment mappings, and shows the matching
 * SolverFragment. When the fragment reports back, paused solvable tasks are resumed or canceled
 * through TaskManager, and the activity closes.
 */
package com.pelvatix.jibe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

public abstract class SolverActivity extends FragmentActivity implements ResultListener {

    public static final String ACTION_SOLVE = "com.pelvatix.jibe.ACTION_SOLVE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        // The frame gets this id because showFragment places the fragment into
        // android.R.id.tabcontent.
        frame.setId(android.R.id.tabcontent);
        setContentView(frame);
        showFragment();
    }

    /**
     * With the single-top flag set by SolverManager, a second solve request that reaches a running
     * instance keeps the current fragment and exception.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // New intents are intentionally ignored.
    }

    @SuppressWarnings("unchecked")
    protected void showFragment() {
        ExceptionLocator locator = SolverManager.getLocator();
        // Registration runs on every creation against the shared locator; re-adding a mapping just
        // replaces it.
        onRegister(locator);

        SolvableException ex = (SolvableException) getIntent().getSerializableExtra(SolverManager.EXTRA_TASK_EXCEPTION);
        Class<? extends SolverFragment> fclass = locator.locate(ex);

        if (fclass == null) {
            throw new RuntimeException(new SolverFragmentNotFoundException(String.format("No SolverFragment was found for %s. Be sure to register a fragment in SolverActivity.onRegsiter to handle this exception type.", ex.getClass().getName())));

        } else {
            Fragment fragment = Fragment.instantiate(this, fclass.getName());
            // The fragment receives all the intent extras, including the exception and the pending
            // task intent.
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.tabcontent, fragment)
                    .commit();
        }
    }
    
    @Override
    public void onResult(boolean actionCanceled) {
      // Every outcome finishes the activity; only a non-canceled result resumes the tasks.
      if (!actionCanceled) {
        TaskManager.resumeSolveableTasks(this);
      } else {
        TaskManager.cancelSolveableTasks();
      }
      finish();
    }

    @Override
    public void onBackPressed() {
        // Back counts as cancel.
        onResult(true);
    }

    public abstract void onRegister(ExceptionLocator locator);

    private static class SolverFragmentNotFoundException extends Exception {
        private static final long serialVersionUID = 6184306432968340960L;

        public SolverFragmentNotFoundException(String detailMessage) {
            super(detailMessage);
        }

    }

}
