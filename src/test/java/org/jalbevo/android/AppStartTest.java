/*
 * A Robolectric test that starts the app the way the launcher does. It checks the state that
 * NC.onCreate sets, the launcher screen's title, that the home button opens the drawer, and that
 * each other drawer entry starts a screen whose title matches its entry.
 */
package org.jalbevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import net.simonvt.menudrawer.MenuDrawer;

import org.jalbevo.android.ui.currency.CurrencyExchangeRatesActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app starts as Android starts it, and the menu drawer opens every screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensAndDrawerStartsEveryScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NC);
        assertNotNull(NC.wpDB);
        // NC reads versionName from the package info, so this expects the value the test build
        // declares.
        assertEquals("1.0", NC.versionName);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.jalbevo.android");
        // setup drives the activity through create, start and resume, so createMenuDrawer has
        // already run and the drawer exists.
        Activity launcher = Robolectric.buildActivity(CurrencyExchangeRatesActivity.class, launch).setup().get();
        assertEquals("Tipos de cambio", launcher.getTitle().toString());

        // The home button opens the drawer.
        MenuDrawer drawer = (MenuDrawer) launcher.findViewById(net.simonvt.menudrawer.R.id.md__drawer);
        assertFalse(drawer.isMenuVisible());
        // The click goes through onOptionsItemSelected, which toggles the drawer. Idling the main
        // looper for a second lets the opening animation finish before isMenuVisible is checked.
        shadowOf(launcher).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawer.isMenuVisible());
        ListView menu = (ListView) drawer.getMenuView();
        String[] titles = {"Tipos de cambio", "SUNAT", "Obligaciones mensuales", "Cronogramas", "Recordatorios",
                "Archivos compartidos", "Mi página web"};
        // The entries follow MENU_TITLES order, so index i pairs with titles[i].
        assertEquals(titles.length, menu.getCount());

        // The launcher's own entry only closes the drawer; every other one starts its screen.
        for (int i = 1; i < titles.length; i++) {
            shadowOf(menu).performItemClick(i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            // Each started intent is built into a real activity so that its title can be compared.
            Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            assertEquals(titles[i], screen.getTitle().toString());
        }
    }
}
