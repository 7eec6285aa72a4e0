package com.eldanex.toolkit.transformer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>Description</b><br>
 *   Driver class for file transfomation operations. This class initializes 
 * the plugin associated with this server, performs the transformation, 
 * and has the plugin write the status.
 * 
 */
public class Transformer
{
	/** Class logger */
	private static final Log log = LogFactory.getLog(Transformer.class);
	
	/** Key used to lookup the class name of the plugin associated with this 
	 * transformer */
	public static final String PLUGIN_CLASS = "toolkit.transformer.plugin";
	
   /** Command line arguments */                        
	protected String[] _args = null;
	
   
   /**
    * Creates a transformer for the given command line arguments.
    * 
    * @param args command line arguments
    */
   public Transformer(String[] args)
   {
   		_args = args;
   }
   
   
   /**
    * Performs the file transformation operation and has the plugin write
    * the status file for success or failure.
    * 
    * @param plugin initialized transformer plugin
    */
   public void doTransformation(TransformerPlugIn plugin)
   {
		// Any Throwable, including one from writing the success status, leads to the failure path.
		// That path overwrites the status file with status 1.
		try
   		{
   			log.info("Performing transformation...");
   			plugin.transform();
   			log.debug("Transformation successful. Writing status...");
   			plugin.processSuccessfulTransformation();
   			log.info("Status written successfully. Transformation successful.");
   		}
   		catch(Throwable t)
   		{
   			log.error("An error occurred during transformation: " + t, t);
   			plugin.processFailedTransformation();
   		}
   }

   
   /**
    * The plug-in class is named by a system property and needs a public no-argument constructor.
    * An initialization failure exits with 1 without writing a status file. After transformation
    * the exit code is always 0, and the outcome is reported only through the status file.
    */
   public static void main(String[] args)
   {
   		String pluginClass = System.getProperty(PLUGIN_CLASS);
   		if (pluginClass == null) 
   		{ 
   			log.fatal("No transformer plug-in class specfied.");
   			System.exit(1);
   		}
   		
   		TransformerPlugIn plugin = null;
   		try
   		{
   			plugin = (TransformerPlugIn)Class.forName(pluginClass).newInstance();
   			plugin.initialize(args);
   		}
   		catch(Exception e)
   		{
   			log.fatal("An error occurred initializing plugin " + pluginClass 
   					+ " : " + e.getMessage());
   			System.exit(1);
   		}
   		log.info("Plug-in initialized. Performing transformation...");
   		// Continue performing the transformation
   		Transformer t = new Transformer(args);
   		t.doTransformation(plugin);
   		log.info("Transformation complete.");
   		System.exit(0);
   }

}
