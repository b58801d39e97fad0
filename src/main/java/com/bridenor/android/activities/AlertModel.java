/*
 * Holds the title, message, positive button label, action and cancelable flag of an alert. It is
 * filled either through the package-private constructor or through setters that each return the
 * same object, so calls can be chained. The fields are package-private, so code in this package
 * reads them directly.
 */
package com.bridenor.android.activities;

public class AlertModel {
    String title;
    String positiveLabel;
    Runnable action;
    boolean cancelable;
    String message;

    AlertModel(String title, String message, String positiveLabel, Runnable action, boolean cancelable) {
        this.title = title;
        this.message = message;
        this.positiveLabel = positiveLabel;
        this.action = action;
        this.cancelable = cancelable;
    }

    public AlertModel() {
    }

    public AlertModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public AlertModel setMessage(String message) {
        this.message = message;
        return this;
    }

    public AlertModel setPositiveLabel(String positiveLabel) {
        this.positiveLabel = positiveLabel;
        return this;
    }

    public AlertModel setAction(Runnable action) {
        this.action = action;
        return this;
    }

    public AlertModel setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }
}
