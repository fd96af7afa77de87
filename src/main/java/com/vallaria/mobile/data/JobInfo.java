package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

/**
 * Represents a job that appears in the Job ListView.  Composed of one
 * or two JobStopInfo objects representing the head and tail JobStops
 * of the job.  JobStopInfo is a simplified version of JobStopItem that is
 * used for display on the Job ListView.
 **/
public class JobInfo implements IPersistable {
    public String JobID = "";
    public String JobNumber = "";
    public String JobSequence = "";
    public String JobStatus = "";
    public String OrderID = "";
    public String OrderNumber = "";
    public int numJobsInOrder = -1;
    public int numJobStops = -1;    // Number of JobStops belonging to the Job.
    public JobStopInfo firstJobStop;
    public JobStopInfo lastJobStop;
    public String RouteNumber = "";

    /**
     * Constructs a new instance from a persistence string.
     **/
    public JobInfo(String sInfo) {
        this(EcUtil.sSplit(sInfo,"!"));
    }

    /**
     * Layout is '!'-separated. Fields 0-7 are required, and fewer throws
     * ArrayIndexOutOfBoundsException. Then comes one slot per job stop, where only the first and
     * last slots are filled. RouteNumber follows. Example: with numJobStops 3 the first stop is at
     * 8, slot 9 is empty, the last stop is at 10 and the route is at 11.
     */
    public JobInfo(String[] infoFields) {
        JobID = infoFields[0];
        JobNumber = infoFields[1];
        JobSequence = infoFields[2];
        JobStatus = infoFields[3];
        OrderID = infoFields[4];
        OrderNumber = infoFields[5];
        try {
            // An unparseable count is kept as -1 rather than failing the whole record.
            numJobsInOrder = Integer.parseInt(infoFields[6]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            numJobsInOrder = -1;
        }
        try {
            numJobStops = Integer.parseInt(infoFields[7]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            numJobStops = -1;
        }

        // With numJobStops 0 or -1 the route sits at index 8. A record of exactly 8 fields has
        // neither stops nor route.
        if (infoFields.length > 8) {
            // With no job stops the route number comes straight after the count
            int nFieldUsed = 7;
            if (numJobStops > 0) {
                firstJobStop = new JobStopInfo(infoFields[8]);
                nFieldUsed = 8;
            }
            // With a single stop, first and last share slot 8, so lastJobStop stays null. The
            // length check skips a tail slot that is not there.
            if (numJobStops > 1 && infoFields.length > 7+numJobStops) {
                lastJobStop = new JobStopInfo(infoFields[7 + numJobStops]);
                nFieldUsed = 7 + numJobStops;
            }
            // nFieldUsed is the last stop slot read, so the route is the next field.
            if (infoFields.length > (nFieldUsed + 1)) {
                RouteNumber = infoFields[nFieldUsed + 1];
            }
        }
    }

    /**
     * Returns a persistence string for this object.
     **/
    public String getPersistenceString() {
        // Must mirror the constructor's layout. firstJobStop must be set when numJobStops is over
        // 0, and lastJobStop when it is over 1. No field may contain '!', or positions shift on
        // reading.
        StringBuffer sbPersist = new StringBuffer();
        sbPersist.append(JobID);
        sbPersist.append("!");
        sbPersist.append(JobNumber);
        sbPersist.append("!");
        sbPersist.append(JobSequence);
        sbPersist.append("!");
        sbPersist.append(JobStatus);
        sbPersist.append("!");
        sbPersist.append(OrderID);
        sbPersist.append("!");
        sbPersist.append(OrderNumber);
        sbPersist.append("!");
        sbPersist.append(Integer.toString(numJobsInOrder));
        sbPersist.append("!");
        sbPersist.append(Integer.toString(numJobStops));

        // Middle stops are written as empty slots so the tail stays at index 7 + numJobStops. A
        // negative count writes no slots.
        for (int n = 0; n < numJobStops; n++) {
            sbPersist.append("!");
            if (n == 0)
                sbPersist.append(firstJobStop.getPersistenceString());
            else if (n == numJobStops-1)
                sbPersist.append(lastJobStop.getPersistenceString());
        }

        sbPersist.append("!");
        sbPersist.append(RouteNumber);

        return sbPersist.toString();
    }

    /**
     * An id-only (active) stop is resolved to the full JobStopItem in appData.vJobStops by
     * JobStopID, using a linear scan. Stops stored in full, and null, are returned as they are.
     */
    private JobStopInfo getJobStop(ApplicationData appData, boolean bFirst) {
        JobStopInfo jsi = (bFirst ? firstJobStop : lastJobStop);
        if (jsi != null && jsi.isActiveJobStop()) {
            for (int n = 0; n < appData.vJobStops.size(); n++) {
                JobStopItem jsiOld = (JobStopItem)appData.vJobStops.elementAt(n);
                if (jsiOld.JobStopID.equals(jsi.JobStopID)) {
                    return jsiOld;
                }
            }

            // If no matching JobStopItem is found, we fall through and return the stored JobStopInfo.
        }

        return jsi;
    }

    public JobStopInfo getFirstJobStop(ApplicationData appData) {
        return getJobStop(appData, true);
    }

    public JobStopInfo getLastJobStop(ApplicationData appData) {
        return getJobStop(appData, false);
    }

    /**
     * Print contents for debug output.
     **/
    public void debugPrint() {
        System.out.println("JobInfo(): JobID=" + JobID + " JobNumber=" + JobNumber + " JobSequence=" + JobSequence
                           + " JobStatus=" + JobStatus + " OrderID=" + OrderID + " OrderNumber=" + OrderNumber
                           + " numJobsInOrder=" + numJobsInOrder + " numJobStops=" + numJobStops);
        System.out.print("  firstJobStop: ");
        if (firstJobStop == null) System.out.println("null");
        else firstJobStop.debugPrint();
        System.out.print("  lastJobStop: ");
        if (lastJobStop == null) System.out.println("null");
        else lastJobStop.debugPrint();
    }
}
