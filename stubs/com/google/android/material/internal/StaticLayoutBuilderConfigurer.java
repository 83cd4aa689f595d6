/*
 * Stand-in for Material Components' StaticLayoutBuilderConfigurer, which no registry here serves:
 * the interface as the code calls it.
 */
package com.google.android.material.internal;

import android.text.StaticLayout;

public interface StaticLayoutBuilderConfigurer {
    void configure(StaticLayout.Builder builder);
}
