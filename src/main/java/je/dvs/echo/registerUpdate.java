package je.dvs.echo;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Sorts;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import je.dvs.echo.Config.MongoConfiguration;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

@Component
@EnableAutoConfiguration(exclude = {MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
@Import({MongoConfiguration.class})
public class registerUpdate
{
	@Autowired
	MongoConfiguration configuration;
	
	final String PARENTIDNAME = "_parentid";
	final String ID = "_id";
	final String TIMESTAMP = "timestamp";
	
	public void environment(String database, String user, String password, Integer port, String host)
	{
		configuration.setDatabase(database);
		configuration.setUser(user);
		configuration.setPassword(password);
		configuration.setPort(port);
		configuration.setHost(host);
		configuration.connect();
	}
	
	public void setConfiguration(MongoConfiguration configuration) {
		this.configuration = configuration;
	}

	public <T>  List<Document> queryRegister(String jsonString, String collectionName)
	{
		assert jsonString != null : "Query parameter missing.";
		
        MongoCollection collection = configuration.getDatabase().getCollection(collectionName);
        BasicDBObject query = BasicDBObject.parse(jsonString);
        // Only parents are matched here, so child updates never come back as separate results.
        query.append(PARENTIDNAME, new BasicDBObject("$exists", false));
        
        List<Document> documents = (List<Document>)collection.find(query).into(new ArrayList<>());
        
        List<Document> newdocs = new ArrayList<Document>();
        
        for(Document doc : documents)
        {
	        ObjectId parentid = (ObjectId) doc.get(ID);
	        BasicDBObject whereQuery = new BasicDBObject();	 
	        whereQuery.put(PARENTIDNAME, parentid);
	        // Sorted newest first, so index 0 is the latest update for this parent.
	        List<Document> childdocs = (List<Document>)collection.find(whereQuery).sort(Sorts.descending(TIMESTAMP)).into(new ArrayList<>());
			
	        if(childdocs != null && childdocs.size() > 0)
	        {	    		
	        	Document lastChild = childdocs.get(0);
	        	lastChild.remove(ID); //Doesnt need to be checked
				lastChild.remove(PARENTIDNAME); //Doesnt need to be checked
	        	// The parent's fields are copied and the latest child's fields laid over them, so
	        	// the result keeps the parent's _id.
	        	newdocs.add(createDifferenceDoc(doc, lastChild, false));
	        }
	        else { //No updates have been found for the document. Blind copy.
	        	newdocs.add(doc);
	        }
        }
        
		return newdocs;
	}
		
	public Document updateRegister(String jsonString, String idName, String idValue, String collectionName)
	{
        if(idName == null || idName.isEmpty()) throw new AssertionError("Document ID is missing.");
        if(idValue == null || idValue.isEmpty()) throw new AssertionError("Document ID is missing.");
       
		Document doc = Document.parse(jsonString);
		//Need to check if there are actually items to update before doing the query
		boolean isValidValueUpdate = false;
		
		// At least one field must hold a value; a string reading "null" in any case counts as
		// empty.
		for (Map.Entry<String, Object> entry : doc.entrySet()) 
				
		{
			Object value = entry.getValue();
			if(value != null && !value.toString().equalsIgnoreCase("null")){
				isValidValueUpdate = true;
				break;
			}
		}
		
		if(!isValidValueUpdate) throw new AssertionError("There are no values to update!");
		
        MongoCollection collection = configuration.getDatabase().getCollection(collectionName);
        BasicDBObject whereOnID = new BasicDBObject();
        whereOnID.put(idName, idValue);
        whereOnID.put(PARENTIDNAME, new BasicDBObject("$exists", false));
        
        
        List<Document> documents = (List<Document>)collection.find(whereOnID).into(new ArrayList<>());

        if(documents.isEmpty()) //No parent document exists yet, so add it as a new one
        {
        	// The parsed input gains the id field and a timestamp here, and is what the caller
        	// gets back.
        	addDocument(collection, idName, doc, idValue);
        }
        else
        {
        	if(documents.size() != 1) throw new AssertionError("Multiple documents have been found with id "+idValue);
       
	        	Document parent = documents.get(0); //Always take first element
	        	Document updatedRegisterDocument = updateRegisterDocument(collection, idName, doc, parent);
		
				addToRegister(collection, updatedRegisterDocument);
		}		
        
		// When a parent already exists, this is the parsed input without id or timestamp added.
		return doc;
	}
	
	public Document addDocument(MongoCollection collection, String UUIDName, Document newdoc, String uuid)
	{		
		ZonedDateTime dt = ZonedDateTime.now(ZoneOffset.UTC);
		newdoc.put(UUIDName, uuid);
		newdoc.put(TIMESTAMP, dt.toInstant().toEpochMilli());
		
		Boolean retvalue = addToRegister(collection, newdoc);
		assert retvalue : "Unable to add to the register. Collection or document are null";
		return newdoc;
	}
	
	public Document updateRegisterDocument(MongoCollection collection, String UUIDName, Document update, Document parentdoc)
	{
        ObjectId parentid = (ObjectId) parentdoc.get(ID);
        BasicDBObject whereQuery = new BasicDBObject();
        whereQuery.put(PARENTIDNAME, parentid);
        List<Document> documents = (List<Document>) collection.find(whereQuery).sort(Sorts.descending(TIMESTAMP)).into(new ArrayList<>());
        ZonedDateTime dt = ZonedDateTime.now(ZoneOffset.UTC);
		Document newdoc = null;
		
		// The first update stores only the fields that differ from the parent. Later updates copy
		// every field of the latest update plus the changes.
		if(documents.size() == 0) { //Means that no updates have been previously done to the document so we must compare to the parent.
			newdoc = createDifferenceDoc(parentdoc, update, true);		
		} 
		else //An update has previously been done to the document
		{
			Document lastChild = documents.get(0); //Only compare to the latest update
			lastChild.remove(ID); //Remove so the new document gets its own ID
			newdoc = createDifferenceDoc(lastChild, update, false); //Keep all fields of the latest update and apply the changes
		}
		
		// The id field, timestamp and _parentid overwrite whatever was copied from the latest
		// update.
		newdoc.put(UUIDName, parentdoc.get(UUIDName)); //Add same UUID
		// Epoch milliseconds in UTC; this value decides which child counts as the latest.
		newdoc.put(TIMESTAMP, dt.toInstant().toEpochMilli()); //Create timestamp for the update
		newdoc.put(PARENTIDNAME, parentid);
		
		return newdoc;
	}
	
	//Creates a document which holds the differences between the merge document and the update document. Irrelevant fields can be included by turning off differenceOnly.
	private Document createDifferenceDoc(Document merge, Document updatedoc, boolean differenceOnly)
	{
		// The JSON round trip gives a separate copy, so merge itself is not changed.
		Document newdoc = differenceOnly ? new Document() : Document.parse(merge.toJson());
		
		for (Map.Entry<String, Object> entry : updatedoc.entrySet()) 
		{
			String key = entry.getKey();
			Object value = entry.getValue();
		
			// Null or "null" values are skipped, so an update cannot clear a field.
			if(value != null && !value.toString().equalsIgnoreCase("null")){ //Dont get empty fields or null fields
				if(!value.equals(merge.get(key)))
				{
					if(merge.containsKey(key)) { //Overwrites the existing field
						newdoc.put(key, value);
					} else //Adds it as new field
						newdoc.append(key, value);						
				}
			}
		}
		
		return newdoc;
	}
	
	public boolean addToRegister(MongoCollection collection, Document doc)
	{
		// Nothing is inserted when either argument is null.
		if(collection != null && doc != null)
		{
	        collection.insertOne(doc);
	        return true;	
		}
		else
				return false;
	}	
}
