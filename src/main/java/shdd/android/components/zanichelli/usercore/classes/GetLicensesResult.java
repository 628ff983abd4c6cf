/*
 * A plain holder for the licence list, without logic.
 */
package shdd.android.components.zanichelli.usercore.classes;

import java.util.List;

/**
 * The user's licences.
 */
public class GetLicensesResult {
    public List<License> licenses;
}
