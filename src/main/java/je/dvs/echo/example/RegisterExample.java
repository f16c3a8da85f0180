package je.dvs.echo.example;

import je.dvs.echo.registerUpdate;

import org.bson.Document;
import org.springframework.boot.SpringApplication;

// Example caller: starts Spring from registerUpdate.class, connects to MongoDB on localhost:27017 and runs
//   update <collection> <idName> <idValue> <json>   or   query <collection> <json>
public class RegisterExample
{
	public static void main(String[] args)
	{
		registerUpdate register = SpringApplication.run(registerUpdate.class).getBean(registerUpdate.class);
		register.environment("echo", null, null, 27017, "localhost");
		if(args[0].equals("update"))
		{
			System.out.println(register.updateRegister(args[4], args[2], args[3], args[1]).toJson());
		}
		else
		{
			for(Document doc : register.queryRegister(args[2], args[1]))
				System.out.println(doc.toJson());
		}
	}
}
