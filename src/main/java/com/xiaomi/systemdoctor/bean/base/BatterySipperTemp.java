/*
 * Holds one power consumer's name, its drained charge in mAh and a ratio that callers set on their
 * own; nothing here computes the ratio. Both compareTo and the static comparator order sippers by
 * mTotalPowerMah with the highest first, so sorted lists put the heaviest drainers at the front.
 */
package com.xiaomi.systemdoctor.bean.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BatterySipperTemp implements Comparable<BatterySipperTemp> {

    private static final String TAG = BatterySipperTemp.class.getSimpleName();

    private String name;
    private double mTotalPowerMah;
    private double mPowerRatio;
    private double mBatteryCapacity;

    /**
     * Category codes from 0 to 12, each a distinct int; none of the shown methods reads them.
     */
    public static final int IDLE = 0;
    public static final int CELL = 1;
    public static final int PHONE = 2;
    public static final int WIFI = 3;
    public static final int BLUETOOTH = 4;
    public static final int SCREEN = 5;
    public static final int APP = 6;
    public static final int FLASHLIGHT = 7;
    public static final int USER = 8;
    public static final int CAMERA = 9;
    public static final int OTHER = 10;
    public static final int UNACCOUNTED = 11;
    public static final int OVERCOUNTED = 12;

    /**
     * The ratio is left at 0.0 until setRatio is called.
     */
    public BatterySipperTemp(String name, double totalPowerMah) {
        super();
        this.name = name;
        mTotalPowerMah = totalPowerMah;
    }

    public void setTotalPowerMah(double mTotalPowerMah) {
        this.mTotalPowerMah = mTotalPowerMah;
    }

    public double getTotalPowerMah() {
        return mTotalPowerMah;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setRatio(double ratio) {
        this.mPowerRatio = ratio;
    }

    public double getRatio() {
        return mPowerRatio;
    }

    /**
     * Compare by power drained, for sorting.
     * @param bs the sipper to compare to
     */
    @Override
    public int compareTo(BatterySipperTemp bs) {
        // The operands are swapped (other first, then this), which gives a descending order. For
        // example, with this at 5.0 and bs at 10.0 the result is positive, so this sorts after bs.
        int result = Double.valueOf(bs.mTotalPowerMah)
                .compareTo(Double.valueOf(this.mTotalPowerMah));
        return result;
    }

    static final Comparator<BatterySipperTemp> BatterySipperTempComparator = new Comparator<BatterySipperTemp>() {
        @Override
        public int compare(BatterySipperTemp l, BatterySipperTemp r) {
            double lPower = l.mTotalPowerMah;
            double rPower = r.mTotalPowerMah;
            // Returns 1 when the left sipper drained less, so it moves after the right one. Equal
            // powers return 0.
            return (lPower < rPower) ? 1 : ((lPower > rPower) ? -1 : 0);
        }
    };
    // sorts the sippers in place by total power, highest first
    public static ArrayList<BatterySipperTemp> sortBatterySippers(
            ArrayList<BatterySipperTemp> list) {
        // Collections.sort is stable, so sippers with equal power keep their input order. The
        // returned list is the same object that was passed in.
        Collections.sort(list, BatterySipperTempComparator);
        return list;
    }
}
