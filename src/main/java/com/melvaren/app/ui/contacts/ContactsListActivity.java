/*
 * Screen that hosts a CommunicationFragment, created with newInstance(true), in the
 * contact_content_fl container of its layout; the fragment is added during onCreate.
 */
package com.melvaren.app.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.ui.main.CommunicationFragment;

public class ContactsListActivity extends BaseActivity{

    /**
     * Starts this screen with a plain explicit intent that carries no extras.
     */
    public static void launch(@NonNull Context context) {
        Intent intent = new Intent(context, ContactsListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communication);

        CommunicationFragment fragment = CommunicationFragment.newInstance(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.contact_content_fl, fragment);
        fragmentTransaction.commit();

        // Starts the fragment's loading directly from here. This runs right after commit, which
        // only schedules the fragment transaction.
        fragment.lazyLoad();
    }
}
