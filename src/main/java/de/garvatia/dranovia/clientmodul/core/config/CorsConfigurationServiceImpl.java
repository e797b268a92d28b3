/*
 * Supplies one fixed local development address as the allowed cross-origin source; DeltaSpike's
 * @Exclude removes this bean when the project stage is Production.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.util.be.rest.AllowedCrossOriginSource;

import jakarta.enterprise.context.ApplicationScoped;

import org.apache.deltaspike.core.api.exclude.Exclude;
import org.apache.deltaspike.core.api.projectstage.ProjectStage;

@ApplicationScoped
@Exclude(ifProjectStage = ProjectStage.Production.class)
public class CorsConfigurationServiceImpl implements AllowedCrossOriginSource {

	@Override
	public String getSource() {
		return "http://localhost:4200";
	}

}
