/*
 * Drives the in-app purchase screen, opened from the main menu's navigation drawer, and checks its
 * price labels, what tapping product rows does, and how owned products hide rows and set the app's
 * ad and subscription flags. The static BillingService.paid flag is state shared between tests.
 * The second test sets it before opening the screen, and the @After method clears it so every test
 * starts unpaid. Both tests reach the screen through openFromDrawer.
 */
package com.pelveno.converter.reader.filedocumentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.view.View;

import com.pelveno.converter.reader.filedocumentmanager.activities.InAppPurchaseActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.MainMenuActivity;
import com.pelveno.converter.reader.filedocumentmanager.utility.PDFManagerApplication;

import org.junit.After;
import org.junit.Test;

import standin.BillingService;

public class InAppPurchaseTest extends AppTestCase {

    /**
     * This runs after every test, failing ones included, so a paid state set by one test cannot
     * carry into the next test in the same JVM.
     */
    @After
    public void unpaid() {
        BillingService.paid = false;
    }

    /**
     * The screen is opened the way a user opens it, through the drawer's purchase item, so the
     * menu's wiring of that item is exercised as well.
     */
    private InAppPurchaseActivity openFromDrawer() {
        MainMenuActivity menu = start(MainMenuActivity.class);
        ((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.in_app_purchase, 0);
        return next(menu, InAppPurchaseActivity.class);
    }

    @Test
    public void listsTheProductsAndTheStoreRefusesThePurchase() {
        InAppPurchaseActivity screen = openFromDrawer();
        // Both the one-year and the ad-removal rows must be shown before the labels are read;
        // asserting earlier could read labels that are not yet filled.
        waitUntil("the prices", () -> screen.findViewById(R.id.one_year_rl).isShown() && screen.findViewById(R.id.ad_remove_rl).isShown());
        assertEquals("USD 1.99/Ads Remove", text(screen, R.id.ad_remove_tv));
        assertEquals("USD 2.99/Month", text(screen, R.id.one_month_tv));
        assertEquals("USD 2.00/Month", text(screen, R.id.six_month_tv));
        assertEquals("USD 1.67/Month", text(screen, R.id.one_year_tv));

        // Tries to buy the one-month plan and then ad removal; settle after each tap lets one
        // purchase attempt finish before the next begins.
        for (int row : new int[]{R.id.one_month_rl, R.id.ad_remove_rl}) {
            tap(screen, row);
            settle();
        }
        // With paid left false, both attempts are refused: neither flag turns on, the one-month
        // row stays visible and the screen stays open.
        assertFalse(PDFManagerApplication.getOneMonthSubscribe());
        assertFalse(PDFManagerApplication.getAdRemoved());
        assertTrue(screen.findViewById(R.id.one_month_rl).isShown());
        assertFalse(screen.isFinishing());

        // Neither refused purchase closed the screen; only the close icon finishes it.
        tap(screen, R.id.close_iv);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ownedProductsTurnAdsOffAndHideTheirRows() {
        // This must be set before the screen opens, because both flags are asserted right after
        // opening and before any settle.
        BillingService.paid = true;
        InAppPurchaseActivity screen = openFromDrawer();
        assertTrue(PDFManagerApplication.getAdRemoved());
        assertTrue(PDFManagerApplication.getSixMonthSubscribe());
        // The flags are already set when openFromDrawer returns, but the rows are hidden only
        // after the pending work runs.
        settle();
        // Every product row, including the ones not asserted owned above, ends as GONE (not just
        // INVISIBLE), so no row takes layout space.
        for (int row : new int[]{R.id.one_month_rl, R.id.six_month_rl, R.id.one_year_rl, R.id.ad_remove_rl}) {
            assertEquals(View.GONE, screen.findViewById(row).getVisibility());
        }
    }
}
