// Stands in for the measurement service interface (obfuscated `internal.measurement.q`); used as a type only.
package com.google.android.gms.internal.measurement;

public interface q {
}
