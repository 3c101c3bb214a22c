/*
 * Holds one broker's host and port in final public fields; the host-only constructor defaults the
 * port to 9092.
 */
package com.bean;

public class kafkaBrokerInfo {
	/**
     * ip地址
     */
    public final String brokerHost;
    /**
     * 端口号
     */
    public final int brokerPort;
    
    public kafkaBrokerInfo(String brokerHost, int brokerPort) {
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
    }
 
    public kafkaBrokerInfo(String brokerHost){
    	this(brokerHost,9092);
    }
}
