/*
 * Pairs a JSON object with an id, a date and a type, so that lists can be sorted with six static
 * comparators, one ascending and one descending for each key. The fields are public and mutable,
 * and the comparators read them at compare time.
 */
package com.bridenor.android.dao;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class SortableJson {
    public long id;
    public JSONObject object;
    public Date date;
    public int type;

    /**
     * Both dates must be non-null, because compareTo on a null date throws a NullPointerException.
     */
    public static Comparator<SortableJson> dateComparator = new Comparator<SortableJson>() {
        @Override
        public int compare(SortableJson first, SortableJson second) {
            return first.date.compareTo(second.date);
        }
    };

    public static Comparator<SortableJson> idComparator = new Comparator<SortableJson>() {
        @Override
        public int compare(SortableJson first, SortableJson second) {
            // The comparison is written out rather than subtracted, so ids 5 and 9 give -1 and 5
            // sorts first.
            return first.id < second.id ? -1 : (first.id == second.id ? 0 : 1);
        }
    };

    public static Comparator<SortableJson> typeComparator = new Comparator<SortableJson>() {
        @Override
        public int compare(SortableJson first, SortableJson second) {
            // Types 3 and 7 give -4, so type 3 sorts first.
            return first.type - second.type;
        }
    };

    public static Comparator<SortableJson> dateComparatorDesc = new Comparator<SortableJson>() {
        @Override
        public int compare(SortableJson first, SortableJson second) {
            return second.date.compareTo(first.date);
        }
    };

    public static Comparator<SortableJson> idComparatorDesc = new Comparator<SortableJson>() {
        @Override
        public int compare(SortableJson first, SortableJson second) {
            // The operands are swapped, so ids 5 and 9 give 1 and 9 sorts first.
            return second.id < first.id ? -1 : (second.id == first.id ? 0 : 1);
        }
    };

    public static Comparator<SortableJson> typeComparatorDesc = new Comparator<SortableJson>() {
        @Override
        public int compare(SortableJson first, SortableJson second) {
            return second.type - first.type;
        }
    };

    public SortableJson(JSONObject o, long id, Date date, int type) {
        this.object = o;
        this.id = id;
        this.date = date;
        this.type = type;
    }
}
