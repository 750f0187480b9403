/*
 * Opens a company profile and checks its employee list: tapping the employees row starts
 * EmployeeListActivity, which loads the list from the server and shows one row per employee, with
 * the full name and a username line.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmployeeListActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    @Test public void companyProfileListsItsEmployees() {
        Fixtures.user("alice");
        ProfileCompanyActivity company = ProfileCompanyActivityTest.company("autofix");
        company.findViewById(R.id.ll_company_employees).performClick();
        Activity a = AppHost.next();
        assertTrue(a instanceof EmployeeListActivity);
        ListView lv = (ListView) a.findViewById(R.id.lv_employees);
        // The list fills only after the server answers, so the test waits for an adapter to be set
        // instead of settling once.
        AppHost.settleUntil(() -> lv.getAdapter() != null);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Ivan Petrenko", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The second line joins "@", the username, a comma and the employee's position.
        assertEquals("@mechanic, Mechanic", ((TextView) row.findViewById(R.id.tv_username)).getText().toString());
    }
}
