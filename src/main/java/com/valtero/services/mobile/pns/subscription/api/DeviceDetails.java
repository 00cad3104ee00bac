/*
 * Holds an immutable, serializable snapshot of a device: its platform type, OS name, OS version
 * and user agent, all set once in the constructor. Equality, hashing and the text form are built
 * with commons-lang builders over the same four fields, so two instances with matching values are
 * interchangeable as map keys or set members.
 */
package com.valtero.services.mobile.pns.subscription.api;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public final class DeviceDetails implements Serializable {

	private static final long serialVersionUID = -3399233530554455679L;

	private final DeviceType deviceType;
	
	private final String osName;
	
	private final String userAgent;
	
	private final String osVersion;
	
	public DeviceDetails(DeviceType deviceType, String osName, String osVersion, String userAgent) {
		super();
		this.deviceType = deviceType;
		this.osName = osName;
		this.osVersion = osVersion;
		this.userAgent = userAgent;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getOsName() {
		return osName;
	}
	
	public String getOsVersion() {
		return osVersion;
	}
	
	@Override
	public int hashCode() {
		// The hash is built from the same four fields that equals compares, so equal instances
		// always hash alike; null fields are accepted by the builder.
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(this.getDeviceType());
		builder.append(this.getOsName());
		builder.append(this.getOsVersion());
		builder.append(this.getUserAgent());
		return builder.toHashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
	    boolean equals = false;
	    // A null argument skips both branches and leaves the result false.
	    if (obj != null) {
    	    if (obj == this) {
                 equals = true;
            } else if (obj.getClass() == getClass()) {
            	// The class check is exact, but because this class is final it accepts the same
            	// objects an instanceof check would.
            	DeviceDetails rhs = (DeviceDetails) obj;  
                equals = new EqualsBuilder()
                    .append(deviceType, rhs.deviceType)
                    .append(osName, rhs.osName)
                    .append(userAgent, rhs.userAgent)
                    .append(osVersion, rhs.osVersion) 
                    .isEquals();
            }
	    }
        return equals;	
	}
	
	@Override
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.append("type", this.getDeviceType());
		b.append("os name", this.getOsName());
		// The version is written under the label "os value", so anyone reading the output should
		// look for that label.
		b.append("os value", this.getOsVersion());
		b.append("user-agent", this.getUserAgent());
		return b.toString();
	}
}
