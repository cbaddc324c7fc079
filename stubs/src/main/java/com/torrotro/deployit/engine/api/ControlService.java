// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Control;

public interface ControlService {
    Control prepare(String controlName, String ciId);
    String createTask(Control control);
}
