package com.eldanex.toolkit.transformer;

import com.eldanex.toolkit.exception.ToolkitException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>Description</b><br>
 * Base class for all plugin implementations to connect to Transformation
 * 
 */
public abstract class TransformerPlugIn
{
	/** Class logger */
	private static final Log log = LogFactory.getLog(TransformerPlugIn.class);

	/** Location of the properties file */
	private static final String TRANSFORMER_PROPERTIES = 
		"tookit.transformer.plugin.properties";
	
	//---------------------------------------------------
	// Transformer command line argument flags
	//---------------------------------------------------
	/** Working directory argument name */
	protected static String PARM_WORKING_DIR = "-TEAMS_WORKING_DIR";
	/** Output status file argument name */
	protected static String PARM_OUTPUT_STATUS = "-TEAMS_STAT_FILE";
	/** Input file argument name */
	protected static String PARM_INPUT_FILE = "-TEAMS_INPUT";

	/** Current working directory, where all files are stored */
	protected File _workingDir;

	/** Output status file, relative to working directory */
	protected File _outputStatusFile;

	/** Input file containing job content files and names */
	protected File _inputFile;

	/**
	 * Initializes the plugin from the command line arguments.
	 * 
	 * @param args arguments passed through command line
	 */
	public void initialize(String[] args) throws ToolkitException
	{
		log.debug("Starting transformer initialization...");		
		try
		{
			// getClass resolves the relative name against the runtime subclass's package. The flag
			// names are static, so an override changes them for every plug-in in the JVM.
			InputStream in = getClass().getResourceAsStream(
					TRANSFORMER_PROPERTIES);
   		Properties p = new Properties();
   		p.load(in);
   		PARM_WORKING_DIR = p.getProperty("PARM_WORKING_DIR", PARM_WORKING_DIR);
   		PARM_OUTPUT_STATUS = p.getProperty("PARM_OUTPUT_STATUS", PARM_OUTPUT_STATUS);
   		PARM_INPUT_FILE = p.getProperty("PARM_INPUT_FILE", PARM_INPUT_FILE);
   		in.close();
		}
		catch(Exception e)
		{
			log.warn("Unable to load transformer properties - using default values: " + e.getMessage());
		}
		log.debug("Attempting to load transformer parameters...");
		if (log.isDebugEnabled())
		{
			for (int i = 0; i < args.length; i++)
			{
				log.debug("Param " + i + "=" + args[i]);
			}
		}		
		try
		{
			ArrayList parms = new ArrayList(Arrays.asList(args));
			// Find parameter positions
			int posWorkDir = parms.indexOf(PARM_WORKING_DIR);
			int posInput = parms.indexOf(PARM_INPUT_FILE);
			int posStatus = parms.indexOf(PARM_OUTPUT_STATUS);
	
			int posEndWorkDir = -1;
			int posEndInput = -1;
			int posEndStatus = -1;
	
			if (posWorkDir < 0) 
			{ 
				throw new ToolkitException("No parameter specified for " 
						+ PARM_WORKING_DIR); 
			}
			if (posStatus < 0) 
			{ 
				throw new ToolkitException("No parameter specified for " 
						+ PARM_OUTPUT_STATUS); 
			}
			if (posInput < 0) 
			{ 
				throw new ToolkitException("No parameter specified for " 
						+ PARM_INPUT_FILE); 
			}
	
			int start = -1;
			// A flag's value may span several tokens. Each token is assigned to the most recent
			// flag, so posEnd* ends as the index of that flag's last token. Tokens before the
			// first flag are ignored. Example: "-TEAMS_WORKING_DIR /tmp/my dir -TEAMS_INPUT
			// in.txt" gives working directory "/tmp/my dir".
			for (int i = 0; i < parms.size(); i++)
			{
				// If we find another parameter flag, set the positions
				if (i == posWorkDir || i == posInput || i == posStatus)
				{
					start = i;
				}
				else if (start == posWorkDir)
				{
					posEndWorkDir = i;
				}
				else if (start == posInput)
				{
					posEndInput = i;
				}
				else if (start == posStatus)
				{
					posEndStatus = i;
				}
			}
	
			// Assign all of the values
			_workingDir = new File(getParameter(posWorkDir, posEndWorkDir, parms));
			log.debug("Working directory = " + _workingDir.getAbsolutePath());
			_inputFile = new File(getParameter(posInput, posEndInput, parms));
			log.debug("Input file = " + _inputFile.getAbsolutePath());
			// The status file is resolved against the working directory. The input file is taken
			// as given.
			_outputStatusFile = new File(_workingDir, getParameter(posStatus, posEndStatus, parms));
			log.debug("Output status file = " + _outputStatusFile.getAbsolutePath());
		}
		catch(ArrayIndexOutOfBoundsException ae)
		{
			log.error("Unable to load transformer parameters. The command line is likely malformed.");
			throw new ToolkitException(
					"Unable to load transformer parameters. The command line is likely malformed.");
		}
		log.info("Initialization complete.");
	}

	/** 
	 * Assembles a String representation of a parameter value associated 
	 * with some flag. The ArrayList should contain the transformer command 
	 * line arguments; the value tokens following the flag are joined with
	 * spaces.
	 * @param start the position of the flag that immediately 
	 *       precedes the parameter value
	 * @param end the position of the last token of the parameter value
	 * @param parms array of parameter values
	 * @return the parameter value
	 */
	private static String getParameter(int start, int end, ArrayList parms)
	{
		log.debug(">>getParameter()");
		StringBuffer buf = new StringBuffer();
		// Tokens start+1 through end are joined with spaces. Example: start 2, end 4 joins tokens
		// 3 and 4. An end at or below start gives "".
		for (int i = start; i < end; i++)
		{
			if (i > start)
			{
				buf.append(' ');
			}
			buf.append((String) parms.get(i + 1));
		}
		if (log.isDebugEnabled())
		{
			log.debug("Parameter: " + buf.toString());
			log.debug("<<getParameter()");
		}
		return buf.toString();
	}

	/**
	 * Performs transformation operations.
	 */
	public abstract void transform() throws ToolkitException;

	/**
	 * Writes output status file for a successful transformation operation.
	 */
	public abstract void processSuccessfulTransformation() 
		throws ToolkitException;

	/**
	 * Writes output status file for a failed transformation operation.
	 */
	public abstract void processFailedTransformation();


	/**
	 * @return Current working directory
	 */
	public File getWorkingDirectory()
	{
		return _workingDir;
	}


	/**
	 * @return output status file
	 */
	public File getOutputStatusFile()
	{
		return _outputStatusFile;
	}


	/**
	 * @return input file
	 */
	public File getInputFile()
	{
		return _inputFile;
	}

}
