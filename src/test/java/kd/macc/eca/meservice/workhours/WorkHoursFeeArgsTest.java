/*
 * Checks that setManuOrgs reads a JSON array of org ids and that a blank string keeps the earlier
 * orgs.
 */
package kd.macc.eca.meservice.workhours;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorkHoursFeeArgsTest {

    @Test
    public void manuOrgsFromJsonArrayAndBlankKeepsThem() {
        WorkHoursFeeArgs args = new WorkHoursFeeArgs();
        args.setManuOrgs("[100,200]");
        // The list's toString puts a space after each comma.
        assertEquals("[100, 200]", String.valueOf(args.getManuOrgs()));
        args.setManuOrgs(" ");
        assertEquals("[100, 200]", String.valueOf(args.getManuOrgs()));
    }
}
