package com.talsatra.lucene;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import org.apache.log4j.Logger;
import org.apache.lucene.util.InfoStream;

/**
 * Uses Log4j debug log statements underneath the {@link InfoStream} debugging logging control
 * as the implementation for an {@link InfoStream} instance.
 * 
 * This implementation is Immutable and Thread-Safe.
 * 
 */
@Immutable
public final class Log4jInfoStream extends InfoStream {
	
  /**
   * The root of all the Lucene loggers.
   */
  public static final String	PARENT_LOGGER_NAME		= "org.apache.lucene";

  /**
   * Known Component values of Lucene Loggers.
   * 
   */
  public enum Component {
	  BD			("BD"),
	  CMS			("CMS"),
	  DW			("DW"),
	  DWFC			("DWFC"),
	  DWPT			("DWPT"),
	  FP			("FP"),
	  IFD			("IFD"),
	  IndexUpgrader	("IndexUpgrader"),
	  IW			("IW"),
	  LMP			("LMP"),
	  SM			("SM"),
	  SMSW			("SMSW"),
	  TMP			("TMP"),
	  TP			("TP"),
	  UPGMP			("UPGMP");

	  private final String name;
	  private final String loggerName;

	  Component(String name) {
		  this.name = name;
		  // Each component gets a child logger under org.apache.lucene, so levels can be set per
		  // component.
		  this.loggerName = PARENT_LOGGER_NAME + "." + name;
	  }
	  
	  public String getName() {
		  return name;
	  }

	  public String getLoggerName() {
		  return loggerName;
	  }
  }
  
  private static final Logger PARENT_LOGGER   = Logger.getLogger(PARENT_LOGGER_NAME);
  private static final Map<String,Logger> COMPONENT_LOGGERS;
  public static final	Log4jInfoStream INSTANCE;

  static {
	  // Open up the Lucene Logger namespace for the specific components we know Lucene uses
	  ImmutableMap.Builder<String,Logger> b = ImmutableMap.builder();
	  for (Component c : Component.values()) {
		  // Builder.build() rejects duplicate keys, so component names must stay unique.
		  b.put(c.getName(), Logger.getLogger(c.getLoggerName()));
	  }
	  COMPONENT_LOGGERS = b.build();
  	  // Assigned after the map is built so INSTANCE never sees a null COMPONENT_LOGGERS.
  	  INSTANCE = new Log4jInfoStream();  
  }
  
  /**
   * Don't initialize - use INSTANCE instead.
   */
  private Log4jInfoStream() {
  }

  @Override
  public boolean isEnabled(String component) {
	  // Unknown components fall back to the parent logger's debug level, so messages from new
	  // Lucene components are not lost.
	  Logger componentLogger = COMPONENT_LOGGERS.get(component);
	  return (componentLogger != null)
			  ? componentLogger.isDebugEnabled()
			  : PARENT_LOGGER.isDebugEnabled();
  }

  @Override
  public void message(String component, String message) {
	  Logger componentLogger = COMPONENT_LOGGERS.get(component);
	  if (componentLogger != null) {
		  componentLogger.debug(message);
	  } else {
		  // The component is prefixed because the shared parent logger would otherwise not show
		  // which component spoke.
		  PARENT_LOGGER.debug(component + ": " + message);
	  }
  }

  @Override
  public void close() throws IOException {
  }
}
