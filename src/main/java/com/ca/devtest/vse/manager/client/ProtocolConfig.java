/*
 * Carries two optional Boolean flags, useDups and useOverwrite, through plain getters and setters;
 * a flag that was never set stays null.
 */
package com.ca.devtest.vse.manager.client;

public class ProtocolConfig {

	Boolean useDups;

	Boolean useOverwrite;

	public Boolean getUseDups() {
		return useDups;
	}

	public void setUseDups(Boolean useDupes) {
		this.useDups = useDupes;
	}

	public Boolean getUseOverwrite() {
		return useOverwrite;
	}

	public void setUseOverwrite(Boolean useOverwrite) {
		this.useOverwrite = useOverwrite;
	}
}
