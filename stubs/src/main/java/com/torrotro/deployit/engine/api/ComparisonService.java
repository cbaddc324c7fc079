// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.core.api.dto.Comparison;

import java.util.List;

public interface ComparisonService {
    Comparison compare(String referenceId, List<String> ids);
}
