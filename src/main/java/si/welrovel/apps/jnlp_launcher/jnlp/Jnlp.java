/*
 * Maps a JNLP launch descriptor onto plain objects for JAXB unmarshalling. The root carries the
 * spec, codebase and href attributes, plus nested information, update, security, resources and
 * application-desc sections, each bound to a static nested class. Fields are bound directly
 * through their annotations and read only through getters.
 */
package si.welrovel.apps.jnlp_launcher.jnlp;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With no name given, JAXB derives the root element name from the class name, so the document root
 * is expected to be a jnlp element.
 */
@XmlRootElement
public class Jnlp
{
	@XmlAttribute
	private String		spec;
	@XmlAttribute
	private String		codebase;
	@XmlAttribute
	private String		href;
	
	@XmlElement
	private Information	information;
	@XmlElement
	private Update		update;
	@XmlElement
	private Security	security;
	@XmlElement
	private Resources	resources;
	/**
	 * Hyphenated XML names need an explicit name, since a Java field cannot contain a hyphen.
	 */
	@XmlElement(name = "application-desc")
	private ApplicationDesc		applicationDesc;

	public String getSpec()
	{
		return spec;
	}
	public String getCodebase()
	{
		return codebase;
	}
	public String getHref()
	{
		return href;
	}
	public Information getInformation()
	{
		return information;
	}
	public Update getUpdate()
	{
		return update;
	}
	public Security getSecurity()
	{
		return security;
	}
	public Resources getResources() 
	{
		return resources;
	}
	public ApplicationDesc getApplicationDesc() 
	{
		return applicationDesc;
	}




	public static class Information
	{
		@XmlElement
		private String	title;
		@XmlElement
		private String vendor;
		@XmlElement
		private Homepage homepage;
		@XmlElement
		private String description;
		
		
		public String				getTitle()
		{
			return title;
		}
		
		public String				getVendor()
		{
			return vendor;
		}
		
		public Homepage				getHomepage()
		{
			return homepage;
		}
		
		public String				getDescription()
		{
			return description;
		}
		
		
		public static class Homepage
		{
			@XmlAttribute
			private String href;
			
			public String			getHref()
			{
				return href;
			}
		}
	}
	
	public static class Update
	{
		@XmlAttribute
		private String check;
		@XmlAttribute
		private String policy;
		
		
		public String			getCheck()
		{
			return check;
		}
		
		public String			getPolicy()
		{
			return policy;
		}
	}
	
	public static class Security
	{
		/**
		 * Bound as text, so an empty all-permissions element gives an empty string, while an
		 * absent one leaves null. Callers must test for null, not for content.
		 */
		@XmlElement(name = "all-permissions")
		private String allPermissions;
		
		public String getAllPermissions()
		{
			return allPermissions;
		}
	}
	

	/**
	 * Only the j2se and jar children are mapped, each into a single field, and any other children
	 * of resources are not bound.
	 */
	public static class Resources
	{
		@XmlElement
		private J2SE	j2se;
		@XmlElement
		private Jar		jar;
		
		
		public J2SE		getJ2se()
		{
			return j2se;
		}
		public Jar getJar()
		{
			return jar;
		}



		public static class J2SE
		{
			@XmlAttribute
			private String	version;
			
			public String	getVersion()
			{
				return version;
			}
		}
		
		public static class Jar
		{
			@XmlAttribute
			private String	href;

			public String getHref()
			{
				return href;
			}
		}
	}
	
	public static class ApplicationDesc
	{
		@XmlAttribute(name = "main-class")
		private String	mainClass;
		/**
		 * Each repeated argument element adds one entry in document order. The list starts empty,
		 * so getArguments returns an empty list rather than null when there are none, and it
		 * returns this same list object.
		 */
		@XmlElement(name = "argument")
		private List<String>	arguments	= new ArrayList<String>();
		
		
		public String	getMainClass()
		{
			return mainClass;
		}
		
		public List<String>	getArguments()
		{
			return arguments;
		}
	}
}
