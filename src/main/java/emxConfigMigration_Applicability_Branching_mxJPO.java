/*
 * Reads a text file of Applicability object ids, one per line, and migrates them in groups of up
 * to 100. Each group is fetched with a single select query. For each object, MigBranching is asked
 * for a new list of semantic relations and new expression values, and these are written back in
 * that object's own transaction. mxMain picks the log target, ProcessDataFromFile splits the input
 * into groups, and processBatchData converts each group and returns its count of handled objects.
 * The three transaction helpers share the contextStarted flag, and MigBranching's static fields
 * carry per-object messages and results between the calls.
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

/**
 * The <code>emxConfigMigration_Applicability_Branching_mxJPO</code> class migrates CATIA Applicability objects by branching.
 */
public class emxConfigMigration_Applicability_Branching_mxJPO {

	
	/**
	 * Set once by mxMain before any processing, so every later method logs to the same place.
	 */
	public DataMigrationWriter writer;
	
	/**
	 * True only while a transaction begun by startContext is open; abortContext checks it and
	 * commitContext clears it.
	 */
	private boolean contextStarted = false;
	/**
	 * Stays null when no output directory is given, and then no UnMigratedObjects.log is written.
	 */
	private String  outfiledir = null;

	public emxConfigMigration_Applicability_Branching_mxJPO (){
	}

	/**
	 * Creates a new instance of <code>emxConfigMigration_Applicability_Branching_mxJPO</code> given the input arguments.
	 * @param context the eMatrix <code>Context</code> object
	 * @param args holds no arguments
	 * @throws Exception if the operation fails
	 */
	public emxConfigMigration_Applicability_Branching_mxJPO (Context context, String[] args)throws Exception{
	}


	/**
	 * Executes the branching migration of CATIA Applicability objects
	 * @param context the eMatrix <code>Context</code> object
	 * @param args
	 * 		args[0] : Path for the file containing the list of Applicability objects to migrate.
	 *      args[1] : (optional) output directory
	 * @return an <code>int</code>
	 * @throws Exception if the operation fails
	 */
	public int mxMain(Context context, String[] args)throws Exception {


		// ### Define the output : system output or via a file writer
		if (args.length==2) {
			// With exactly two arguments, both the run log and the unmigrated-object log go to
			// this directory; otherwise output goes to the Matrix writer.
			outfiledir=args[1];
			
			// Define dedicated log file into output directory
			CGEMatrixWriter out= new CGEMatrixWriter(context, outfiledir+File.separator+"ApplicabilityMigration.log");
			writer = new DataMigrationWriter(out);
			writer.writeln(" Output Path directory = "+ outfiledir);
		} else {
			writer= new DataMigrationWriter(new MatrixWriter(context));
		}

		writer.writeln("Branching migration of CATIA Applicability starts");


		// Trace mode
		MigBranching.TraceOn = (null != Sys.getEnvEx("CGE_TraceOn"));
		// Tracing is switched on by the mere presence of the CGE_TraceOn environment variable,
		// whatever its value.
		writer.writeln("Trace CGE: " + MigBranching.TraceOn);

		// get file name from args
		String fileName = args[0];
		writer.writeln(" File name = "+ fileName);
		// Any file or IO failure propagates out of mxMain, so the closing lines and the writer
		// close below are reached only on a normal return.
		ProcessDataFromFile(context, fileName);

		writer.writeln("End of branching migration of CATIA Applicability.");
		writer.flush();
		writer.close();
		return 0;
	}

	/**
	 * Each non-null line read is taken as one object id; a full group is sent to processBatchData
	 * at once and the remainder after end of file is sent at the end.
	 */
	private void ProcessDataFromFile(Context context, String fileName) throws FileNotFoundException,IOException{
		String currentLine = "";
		StringList objectIdForBatch =  new StringList();

		//define select expressions
		StringList objectSelects = new StringList();
		objectSelects.add("id");
		objectSelects.add("name");
		objectSelects.add("type");
		objectSelects.add("vault");
		objectSelects.add("revision");
		objectSelects.add("physicalid");
		objectSelects.add("logicalid");
		objectSelects.add("majorid");


		// Attribute and semantic-relation selects are fetched with the object so that MigBranching
		// can work on the selected data in bws.
		objectSelects.add("attribute[VPMCfgCoreExpression.V_Expression]");
		objectSelects.add("attribute[VPMCfgConfiguration.V_VariantSelectionMode]");
		objectSelects.add("attribute[VPMCfgConfiguration.V_ApplyingView]");
		objectSelects.add("attribute[PLMEntity.V_discipline]");

		objectSelects.add("paths[SemanticRelation].path.element.physicalid");
		objectSelects.add("paths[SemanticRelation].path.element.logicalid");
		objectSelects.add("paths[SemanticRelation].path.element.type");
		objectSelects.add("paths[SemanticRelation].path.attribute[RoleSemantics]");
		objectSelects.add("paths[SemanticRelation].path.attribute[AppIndex]");

		objectSelects.add("to[VPLMrel/PLMConnection/V_Owner].from.id");

		try{
			File inputFile = new File(fileName);
			BufferedReader br = new BufferedReader(new FileReader(inputFile));
			int counter =0;
			int totalMigratedObjects =0;
			int batchNumber=0;

			// counter holds the size of the current group, from 1 to 100; it is reset to 0 after
			// each full group is sent.
			while ((currentLine = br.readLine()) != null) {     	
				counter++;
				objectIdForBatch.add(currentLine);
				if(counter ==100){

					writer.writeln("migration of n = "+(batchNumber+1)+"th batch starting ");
					int migratedInBatch = processBatchData(context,objectIdForBatch,objectSelects);
					// A fresh list is made for the next group, so ids never carry over from one
					// batch into another.
					objectIdForBatch = new StringList();
					batchNumber++;
					totalMigratedObjects = totalMigratedObjects+migratedInBatch;
					writer.writeln("migration of "+ batchNumber+"100 object completed , starting for next 100");
					counter=0;
				}
			}
			br.close();
			// A nonzero counter here means a final group of fewer than 100 ids; an empty file
			// sends no batch at all.
			if(counter !=0){
				totalMigratedObjects = totalMigratedObjects+ processBatchData(context,objectIdForBatch,objectSelects);
				writer.writeln("migration of last " + counter +" object completed ");
			}
			// Failures are total lines read minus handled objects; for example, 250 lines give
			// batchNumber 2 and counter 50, so Failed is 250 minus the sum of the three returned
			// counts.
			writer.writeln("\n\nSuccessfully migrated(total): " + totalMigratedObjects + "    Failed: "+ (batchNumber*100+counter-totalMigratedObjects));

		}catch (FileNotFoundException e) {
			throw e;
		}

	}

	private int processBatchData(Context context, StringList objectIdForBatch, StringList objectSelects) throws IOException{
		FileWriter outfile=null;
		if(outfiledir!=null ){
			// Opened in append mode, so entries from every batch and every run build up in the
			// same file.
			outfile = new FileWriter(outfiledir+File.separator+"UnMigratedObjects.log", true);
		}

		int migratedObject = 0;
		int FailedObject = 0;
		int WSNEapplicability = 0;

		int skippedApplicability = 0;

		try{
			// Each id from the input file is passed unchanged to getSelectBusinessObjectData.
			String[] objectIdArray = objectIdForBatch.toArray(new String[objectIdForBatch.size()]);
			startContext(context);
			BusinessObjectWithSelectList busObjWithSelectList = BusinessObject.getSelectBusinessObjectData(context, objectIdArray,objectSelects);
			BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(busObjWithSelectList);

			int count =0;
			// A transaction is opened per object; startContext does nothing when one is already
			// active, so after a skipped object the next one runs in the same open transaction.
			while (itr.next()) {
				startContext(context);
				// Cleared so that messages left by the previous object are not logged against this
				// one.
				MigBranching.ErrorMessage = null ;
				MigBranching.WarningMessage = null ;
				BusinessObjectWithSelect bws = itr.obj();
				String id = bws.getSelectData("id");
				String discipline = bws.getSelectData("attribute[PLMEntity.V_discipline]");
				writer.writeln("\n Processing Applicability "+(++count)+" th object of nth batch (ID: "+id+")");
				// Objects with the workspace discipline are counted and passed over without
				// conversion; they still count as handled in the returned total.
				if( "CfgApplicability_Workspace".equals(discipline)){
					writer.writeln("Workspace NE, not required to do Branching migration ");
					WSNEapplicability++;
					continue;
				}

				try {
					List newSR_ToBeCreated = null ;
					try{ newSR_ToBeCreated = MigBranching.getNewSRObjectListAfterBranching(context, bws,writer);
					}catch (Exception e) {
						writer.write(e);
						// The original exception is logged first; this shorter text is used as the
						// error message only if MigBranching left none.
						throw new Exception("Failed to convert Applicability (most likely missing revisions)");
					}
					// A null result means no migration is needed; a non-null empty list still
					// counts as migrated, but its semantic relations are left unchanged.
					if(newSR_ToBeCreated == null){
						writer.write("No need to migrate Applicability , skipped");
						skippedApplicability++;
						continue;
					}
					// set attribute values
					AttributeList attrList = new AttributeList();
					// Only non-empty expression values are written; if both are empty,
					// setAttributes is not called.
					if (MigBranching.BinaryExpression!=null && MigBranching.BinaryExpression.length()!=0) {
						AttributeType atype = new AttributeType("VPMCfgCoreExpression.V_Expression");
						Attribute a = new Attribute(atype,MigBranching.BinaryExpression);
						attrList.add(a);
					}
					if (MigBranching.CompiledBinaryExpression!=null && MigBranching.CompiledBinaryExpression.length()!=0) {
						AttributeType atype = new AttributeType("VPMCfgApplicability.V_CompiledExpression");
						Attribute a = new Attribute(atype,MigBranching.CompiledBinaryExpression);
						attrList.add(a);
					}
					if (attrList.size()!=0) {
						bws.setAttributes(context,attrList);
					}
					if (newSR_ToBeCreated.size()!=0) {
						writer.write("Updating SRs ");
						// Existing relations are deleted before the new ones are created, so the
						// object keeps only the new set; a failure in either step makes the outer
						// catch abort the transaction.
						try{ SemanticRelationMigration.DeleteSRs(context,bws);
						SemanticRelationMigration.CreateSRs(context,bws,newSR_ToBeCreated);
						}catch (Exception e) {
							writer.write(e);
							throw new Exception("Failed to update SRs of object.");
						}
					}

					migratedObject++;
					// Counted before the commit, so a failing commit is handled by the catch below
					// and also counted as a failure.
					commitContext(context);

				} catch (Exception e) {
					writer.writeln("Error while migrating object : "+id);
					writer.write(e);
					if(MigBranching.ErrorMessage==null) MigBranching.ErrorMessage = e.toString();
					// The writer returned by logErrorObjects is kept for later entries in this
					// batch.
					outfile = MigBranching.logErrorObjects(outfile,id,"PLMCfgEffectivity", MigBranching.ErrorMessage) ;  	
					abortContext(context);
					FailedObject++;
					continue;
				}
				if(MigBranching.WarningMessage!=null) {MigBranching.logErrorObjects(outfile,id,"PLMCfgEffectivity", MigBranching.WarningMessage) ;}
			}
			if(outfile!=null){
				outfile.flush();
				outfile.close();
			}

			// These totals cover only the current batch.
			writer.writeln("\n\nSuccessfully migrated: " + migratedObject + "    Failed: "+ FailedObject + " Skipped : "+skippedApplicability);
			writer.writeln("\nNumber of WSNE : " + WSNEapplicability);
			if(FailedObject != 0){
				writer.writeln("\n Please check UnMigratedObjects.log");
			}

		}catch (MatrixException me){
			// Errors outside a single object's handling, such as a failed select query, end the
			// rest of the batch; the counts gathered so far are still returned.
			writer.writeln(" MatrixException found ");
			writer.write(me);
		}catch (Exception e) {
			writer.writeln(" Exception found ");
			writer.write(e);
		}

		// Workspace and skipped objects are counted as handled, so the caller's Failed figure
		// covers only errors and any objects not reached.
		return migratedObject+WSNEapplicability+skippedApplicability;
	}

	private void startContext(Context context) throws MatrixException {

		// Only starts a new transaction when none is active.
		if ( ! context.isTransactionActive() ) {
			context.start(true, true, true);
			contextStarted = true;
		}
	}

	private void abortContext(Context context) throws MatrixException {
		// Aborts only a transaction that startContext itself marked as started.
		if ( contextStarted ) {
			context.abort();
			contextStarted = false;
		}
	}

	private void commitContext(Context context) throws MatrixException {
		// Commits whatever transaction is active and clears the flag.
		if ( context.isTransactionActive() ) {
			context.commit();
			contextStarted = false;
		}
	}


}
