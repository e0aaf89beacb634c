/*
 * Declares an empty final class with no fields or methods.
 */
package org.obdevik.datalogger.android.service;

public final class Status
{
}
