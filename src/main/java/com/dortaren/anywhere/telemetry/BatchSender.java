/*
 * Delivers one batch of events; returning false makes EventQueue keep the batch and retry it
 * later.
 */
package com.dortaren.anywhere.telemetry;

import java.util.ArrayList;

public interface BatchSender {
    boolean sendBatch(ArrayList arrayList);
}
