/*
 * Migrates predefined configuration filter objects whose ids are listed one per line in an input
 * file. mxMain sets up the shared log writer, ProcessDataFromFile groups the ids into batches of
 * 100, and processBatchData fetches each batch's selected data and handles each object in turn. An
 * object is skipped, or it gets new expression attributes and rebuilt semantic relations from what
 * MigBranching produces. Each object runs inside a transaction managed by startContext,
 * commitContext and abortContext, which share the contextStarted flag.
 */
import com.matrixone.jsystem.util.Sys;
import com.matrixone.plmql.CGEMatrixWriter;
import com.matrixone.plmql.DataMigrationWriter;
import com.matrixone.plmql.MigBranching;
import com.matrixone.plmql.SemanticRelationMigration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MatrixWriter;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class emxConfigMigration_Query_Branching_mxJPO
{	
	/**
	 * Set by mxMain before any other method runs; every later step logs through it.
	 */
	public DataMigrationWriter writer;
	/**
	 * True only while a transaction begun by startContext is open, so abortContext aborts only
	 * transactions this class opened.
	 */
	private boolean contextStarted = false;
	/**
	 * Stays null unless a second argument is given; while null, no UnMigratedObjects.log is
	 * written.
	 */
	private String outfiledir = null;
	
	public emxConfigMigration_Query_Branching_mxJPO () { }
	public emxConfigMigration_Query_Branching_mxJPO(Context context, String[] args) throws Exception { }

	public int mxMain(Context context, String[] args) throws Exception
	{
		// args[0] is the input file and the optional args[1] is the output directory; with any
		// other count the log goes to the context's writer.
		if(args.length==2)
		{
			outfiledir = args[1];
			CGEMatrixWriter out = new CGEMatrixWriter(context,outfiledir+File.separator+"QueryMigration.log");
			writer = new DataMigrationWriter(out);
			writer.writeln(" Output Path directory = "+ outfiledir);
		}
		else
			writer = new DataMigrationWriter(new MatrixWriter(context));
		
		writer.writeln ("Branching migration of Predefined Configuration filters starts");		
		// Tracing is on whenever the CGE_TraceOn environment variable exists, whatever its value.
		MigBranching.TraceOn = (null != Sys.getEnvEx("CGE_TraceOn"));
		writer.writeln ("Trace CGE: "+ MigBranching.TraceOn);
		String inputFile = args[0];
		writer.writeln(" Input File name = " + inputFile );		
		ProcessDataFromFile(context, inputFile); 
		writer.writeln ("End of branching migration of Predefined Configuration filters.");
		// Flushing before close makes sure buffered log lines reach the output.
		writer.flush();
		writer.close();
		
		return 0;
	}

	private void ProcessDataFromFile(Context context, String inputFilePath) throws FileNotFoundException, IOException 
	{
		String line="";
		StringList lines = new StringList();

		// The SemanticRelation path selects are read below to decide whether branching is needed;
		// the whole selected object is then handed to MigBranching.
		StringList selectList = new StringList();
		selectList.add("id");
		selectList.add("name");
		selectList.add("type");
		selectList.add("vault");
		selectList.add("revision");
		selectList.add("physicalid");
		selectList.add("logicalid");
		selectList.add("majorid");
		
		selectList.add("attribute[VPMCfgCoreExpression.V_Expression]");
		selectList.add("attribute[VPMCfgConfiguration.V_VariantSelectionMode]");
		selectList.add("attribute[VPMCfgConfiguration.V_ApplyingView]");
		
		// SR paths
		selectList.add("paths[SemanticRelation].path.element.physicalid");
		selectList.add("paths[SemanticRelation].path.element.logicalid");
		selectList.add("paths[SemanticRelation].path.element.type");
		selectList.add("paths[SemanticRelation].path.attribute[RoleSemantics]");
		selectList.add("paths[SemanticRelation].path.attribute[AppIndex]");
		
		// Get App CFG id if exist
		selectList.add("to[VPLMrel/PLMConnection/V_Owner].from.id");

		File file = null;
		
		try{
			file = new File(inputFilePath);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			
			int batch_count = 0;
			int processCount=0;
			int batchNumber =0;
	
			// Each line, blank or not, counts as one object id and one unit toward the failure
			// total.
			while ((line = reader.readLine()) != null)
		    {
				batch_count++;
				lines.add(line);			
				// For example, 250 lines give two full batches here and a remainder of 50 that is
				// handled after the loop.
				if(batch_count == 100)
				{
					writer.writeln("migration of n = "+(batchNumber+1)+"th batch starting ");
										
					int migratedInBatch = processBatchData( context, lines, selectList);
					
					lines = new StringList();							
					batchNumber = batchNumber+1;
					processCount = processCount+migratedInBatch;
					writer.writeln("migration of "+batchNumber+"100 object completed , starting for next 100");
					batch_count = 0;
				}
		    }

			reader.close();
			
			if (batch_count != 0)
			{
			
				processCount = processCount + processBatchData(context, lines, selectList);
				writer.writeln("migration of last "+batch_count+" object completed ");
			}

			// Failed equals lines read minus objects migrated or skipped. For example, 250 lines
			// with 240 returned reports 10 failed, including ids the fetch never returned.
			writer.writeln("\n\nSuccessfully migrated(total): " + processCount + "    Failed: " + (batchNumber*100 + batch_count - processCount));

		} catch (FileNotFoundException e) {
			// Rethrown so that mxMain fails when the input file is missing.
			throw e;
		}		
	}

	private int processBatchData(Context context, StringList lines, StringList selectList) throws IOException
	{
		int count = 0;
		int failCount = 0;
		int skipCount = 0;

		FileWriter UnMigratedObjectsLogWriter = null;
		// Opened in append mode, so failures from every batch accumulate in one file.
		if (outfiledir !=null)
			UnMigratedObjectsLogWriter = new FileWriter(outfiledir +File.separator+"UnMigratedObjects.log", true);
		int objectcount = 0;
		try
		{
			String[] selectIds = lines.toArray(new String[lines.size()]);
	        
			// The bulk select needs an open transaction.
			startContext(context);
			BusinessObjectWithSelectList selectBusUserQueryList = BusinessObject.getSelectBusinessObjectData(context, selectIds, selectList);
			BusinessObjectWithSelectItr selectBusUserQueryItr = new BusinessObjectWithSelectItr(selectBusUserQueryList);
			
			BusinessObjectWithSelect nxtQueryVersionObj = null;
			String strQueryOID = "";			
			
			while(selectBusUserQueryItr.next())
			{			
				// The previous object's commit or abort ended its transaction, so a new one is
				// started here; an active one is reused.
				startContext(context);
				// These static fields carry results out of getNewSRObjectListAfterBranching and
				// are cleared so values from the previous object are not reused.
				MigBranching.ErrorMessage = null;
				MigBranching.WarningMessage = null;
				MigBranching.BinaryExpression = null;
				nxtQueryVersionObj = selectBusUserQueryItr.obj();
				if (nxtQueryVersionObj == null)
					throw new Exception("Null object while processing batch.");
				strQueryOID = nxtQueryVersionObj.getSelectData("id");
				writer.writeln( "\n Processing Query " +(++objectcount)+" th object of nth batch "+ "(ID: " + strQueryOID +")" );			
				try {

					StringList targetTypes = nxtQueryVersionObj.getSelectDataList("paths[SemanticRelation].path.element.type");
					StringList roleSemantics = nxtQueryVersionObj.getSelectDataList("paths[SemanticRelation].path.attribute[RoleSemantics]");
					// Roles and types are paired by index, so the lists must match in length.
					if(targetTypes.size() != roleSemantics.size())
						throw new MatrixException("List Size for RoleSemantics and TargetType are not same");
					
					// Check if it has only configuration options
					boolean configOptionsOnly = true;
					// The flag stays true only when every role other than the model roles is
					// CFG_ExpressionCriteriaReference on a Configuration Feature or Configuration
					// Options. For example, roles [CFG_CriteriaModelReference,
					// CFG_ExpressionCriteriaReference] with types [Model, Configuration Options]
					// give true. Empty lists also give true.
					for(int i=0; configOptionsOnly && i<targetTypes.size(); i++)
					{
						String roleSemantic = roleSemantics.get(i);
						
						// No need to check model role
						if(roleSemantic.equals("CFG_CriteriaModelReference") ||
							roleSemantic.equals("CFG_FilterableObjectReference7"))
							continue;
						
						String targetType = targetTypes.get(i);
						configOptionsOnly = roleSemantic.equals("CFG_ExpressionCriteriaReference") &&
							(targetType.equals("Configuration Feature") || targetType.equals("Configuration Options"));
					}					
					
					// Get updated SR list
					List srList = null;
					if (!configOptionsOnly)
					{
						try
						{
							// A null result means nothing needs migrating.
							srList = MigBranching.getNewSRObjectListAfterBranching(context, nxtQueryVersionObj, writer);
						} catch (Exception ex)
						{
							writer.write(ex);
							throw new Exception("Failed to convert Query ");
						}
					}
					
					// Check if some migration was done (or needs to be done)	
					if (null == srList)
					{
						if (configOptionsOnly)
							writer.write("No need to migrate Predefined Configuration (configuration options only)");
						else
							writer.write("No need to migrate Predefined Configuration");
						
						// A skipped object is not committed here, so its transaction stays active
						// and is reused by the next startContext.
						skipCount = skipCount + 1;
						continue;
					}
		
					// Set expression attributes
					AttributeList attrlist = new AttributeList();
					// Only non-empty expressions are written.
					if((MigBranching.BinaryExpression!=null) && (MigBranching.BinaryExpression.length()!=0))
					{
						AttributeType atype = new AttributeType("VPMCfgCoreExpression.V_Expression");
						attrlist.add(new Attribute(atype, MigBranching.BinaryExpression));	
					}
					if((MigBranching.CompiledBinaryExpression!=null) && (MigBranching.CompiledBinaryExpression.length()!=0))
					{
						AttributeType atype = new AttributeType("VPMCfgConfiguration.V_CompiledExpression");
						attrlist.add(new Attribute(atype, MigBranching.CompiledBinaryExpression));	
					}
					
					if(attrlist.size() != 0)
						nxtQueryVersionObj.setAttributes(context, attrlist);				
			
					// An empty list updates only the attributes. Otherwise the existing relations
					// are deleted before new ones are created from srList.
					if (srList.size() != 0)
					{
						writer.write("Updating SRs ");
						try
						{
							SemanticRelationMigration.DeleteSRs(context, nxtQueryVersionObj);
							SemanticRelationMigration.CreateSRs(context, nxtQueryVersionObj, srList);
	
						} catch (Exception ex) {
							writer.write(ex);							
							throw new Exception("Failed to update SRs of object.");
						}
					}
					count = count + 1;
					commitContext(context);
				
				} catch (Exception ex) {
							writer.writeln("Error while migrating object : " +strQueryOID);
							writer.write(ex);
								
							// A message set by MigBranching is kept; only when none was set is the
							// exception text used.
							if(MigBranching.ErrorMessage == null)
								MigBranching.ErrorMessage = ex.toString();
							
							// The returned writer is kept for later calls; it may be null when no
							// output directory was given.
							UnMigratedObjectsLogWriter = MigBranching.logErrorObjects(UnMigratedObjectsLogWriter,strQueryOID,"PLMCfgEffectivity" ,MigBranching.ErrorMessage);
							failCount = failCount + 1;
							// The abort happens only when this class started the transaction.
							abortContext(context);
				}
			  }
			
           // Closed once, after every object in the batch has been handled.
           if (UnMigratedObjectsLogWriter!=null)
			{
				UnMigratedObjectsLogWriter.flush();
				UnMigratedObjectsLogWriter.close();
			}
           
           writer.writeln("\n\nSuccessfully migrated fot this batch: "+ count + " Failed: " + failCount+ " Skipped : " + skipCount);
			if (failCount != 0)
				writer.writeln("\n Please check UnMigratedObjects.log");
			
		} catch (MatrixException ex) {
			// Errors outside the per-object handling, such as a failed fetch, are logged rather
			// than rethrown, and the counts so far are returned.
			writer.writeln(" MatrixException found ");
			writer.write(ex);
		} catch (Exception ex) {
			writer.writeln(" Exception found " );
			writer.write(ex);
		}

		// Skipped objects count as successes in the caller's total.
		return count + skipCount;
	}

	private void startContext(Context context) throws MatrixException {
		// No nested transaction is started; an active one is reused.
		if(!context.isTransactionActive())
		{
			context.start(true, true, true);
			contextStarted = true;
		}
	}
	private void abortContext(Context context) throws MatrixException {
		if(contextStarted)
		{
			context.abort();
			contextStarted = false;
		}
	}
	private void commitContext(Context context) throws MatrixException {
		// Any active transaction is committed, even one this class did not start.
		if(context.isTransactionActive())
		{
			context.commit();
			contextStarted = false;
		}
	}
}
