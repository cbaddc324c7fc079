/*
 * Walks a CI's properties through its descriptor, printing plain values inline and, for CI-kind
 * properties, reading each referenced id from the repository and recursing with four more spaces
 * of indent. A set of ids already expanded is threaded through every call, so each CI's properties
 * are printed at most once per printCi or printCis call, and reference cycles end.
 */
package com.torrotro.deployit.cli.api.internal;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Prints CIs as a tree: the CIs a property refers to are read from the repository and printed
 * nested beneath it, each CI once.
 */
public class PrintHelper {

    /**
     * One shared instance; it holds no fields, so all state lives in the per-call set.
     */
    private static final PrintHelper instance = new PrintHelper();

    public static PrintHelper getInstance() {
        return instance;
    }

    public void printCi(ConfigurationItem ci, RepositoryService repository) {
        printCi(ci, repository, "", new HashSet<String>());
    }

    /**
     * The set is shared across the whole collection, so a CI reached from two roots is expanded
     * under the first and shows only its header line under the second.
     */
    public void printCis(Collection<ConfigurationItem> cis, RepositoryService repository) {
        Set<String> printed = new HashSet<String>();
        for (ConfigurationItem ci : cis) {
            printCi(ci, repository, "", printed);
        }
    }

    private void printCi(ConfigurationItem ci, RepositoryService repository, String indent, Set<String> printed) {
        System.out.println(indent + ci.getId() + " [" + ci.getType() + "]");
        Descriptor descriptor = DescriptorRegistry.getDescriptor(ci.getType());
        // The header is printed before this check, so a repeated id still appears as one line; add
        // returning false is what stops recursion on cycles. An unknown type prints its header but
        // no properties, and it is still marked as seen.
        if (!printed.add(ci.getId()) || descriptor == null) {
            return;
        }
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            Object value = ci.getProperty(pd.getName());
            if (value == null) {
                continue;
            }
            if (!pd.getKind().isCiKind()) {
                System.out.println(indent + "  " + pd.getName() + ": " + value);
                continue;
            }
            System.out.println(indent + "  " + pd.getName() + ":");
            // A single-reference property is wrapped so both shapes go through one loop; each
            // element's toString is taken as the id to read.
            Collection<?> ids = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
            for (Object id : ids) {
                printCi(repository.read(id.toString()), repository, indent + "    ", printed);
            }
        }
    }
}
