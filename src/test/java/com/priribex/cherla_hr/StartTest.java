package com.priribex.cherla_hr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.priribex.cherla_hr.ui.common.LoginActivity;
import com.priribex.cherla_hr.ui.common.MainActivity;
import com.priribex.cherla_hr.utils.AccountUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends PortalTest {

    @Test
    public void startWithoutAccountOpensSignInAndSignInStoresAccount() {
        MainActivity main = open(MainActivity.class, null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        signIn("105");
        assertEquals("105", AccountUtils.getEmployeeId(RuntimeEnvironment.getApplication()));
    }
}
