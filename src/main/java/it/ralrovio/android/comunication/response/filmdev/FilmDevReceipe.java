/*
 * Wraps a single film-development recipe, exposed as the property recipe, in a nested Receipe
 * bean. Receipe holds each recipe attribute as a boxed or String field with plain getters and
 * setters, and does no validation or conversion. Only the nested Receipe implements Serializable;
 * the wrapper does not.
 */
package it.ralrovio.android.comunication.response.filmdev;

import java.io.Serializable;

public class FilmDevReceipe {

  /**
   * The bean property is named recipe through getRecipe/setRecipe, while the nested type keeps the
   * spelling Receipe.
   */
  private Receipe recipe;

  public Receipe getRecipe() {
    return recipe;
  }

  public void setRecipe(Receipe receipe) {
    this.recipe = receipe;
  }

  /**
   * Static nested, so a Receipe can be created and serialized without any outer FilmDevReceipe
   * instance.
   */
  public static class Receipe implements Serializable {
    /**
     * Fixed at 1L. Changing it makes Java serialization reject previously serialized Receipe
     * instances with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;


    private Integer id;
    private String notes;
    private String recipe_link;
    private String recipe_name;
    private String developer;

    private String created;
    private String user;
    private String profile_link;
    private String photos_link;
    private String dilution_ratio;
    private String film;
    private String format;
    /**
     * Both temperatures are kept as Strings, not numbers, and nothing here converts one into the
     * other. Either may be null on its own.
     */
    private String celcius;
    private String fahrenheit;
    /**
     * Boxed Boolean, so null means the value was never set, which is different from false.
     */
    private Boolean stand_developed;
    private Integer developed_at;

    /**
     * The duration is split over three Integer fields with no combining or range check. For
     * example, 1 h 5 min 30 s is held as 1, 5 and 30, and any caller that adds them up must handle
     * a null part.
     */
    private Integer duration_hours;
    private Integer duration_minutes;
    private Integer duration_seconds;

    public Integer getId() {
      return id;
    }

    public void setId(Integer id) {
      this.id = id;
    }

    public Integer getDuration_hours() {
      return duration_hours;
    }

    public void setDuration_hours(Integer hours) {
      this.duration_hours = hours;
    }

    public Integer getDuration_minutes() {
      return duration_minutes;
    }

    public void setDuration_minutes(Integer minute) {
      this.duration_minutes = minute;
    }

    public Integer getDuration_seconds() {
      return duration_seconds;
    }

    public void setDuration_seconds(Integer sec) {
      this.duration_seconds = sec;
    }

    public String getNotes() {
      return notes;
    }

    public void setNotes(String str) {
      this.notes = str;
    }

    public String getRecipe_link() {
      return recipe_link;
    }

    public void setRecipe_link(String recipeLink) {
      this.recipe_link = recipeLink;
    }

    public String getRecipe_name() {
      return recipe_name;
    }

    public void setRecipe_name(String recipeName) {
      this.recipe_name = recipeName;
    }

    public String getDeveloper() {
      return developer;
    }

    public void setDeveloper(String str) {
      this.developer = str;
    }

    public String getDilution_ratio() {
      return dilution_ratio;
    }

    public void setDilution_ratio(String dilutionRatio) {
      this.dilution_ratio = dilutionRatio;
    }

    public String getFilm() {
      return film;
    }

    public void setFilm(String str) {
      this.film = str;
    }

    public String getCreated() {
      return created;
    }

    public void setCreated(String str) {
      this.created = str;
    }

    public String getCelcius() {
      return celcius;
    }

    public void setCelcius(String str) {
      this.celcius = str;
    }

    public String getFahrenheit() {
      return fahrenheit;
    }

    public void setFahrenheit(String str) {
      this.fahrenheit = str;
    }

    public String getUser() {
      return user;
    }

    public void setUser(String str) {
      this.user = str;
    }

    public String getProfile_link() {
      return profile_link;
    }

    public void setProfile_link(String str) {
      this.profile_link = str;
    }

    public String getPhotos_link() {
      return photos_link;
    }

    public void setPhotos_link(String str) {
      this.photos_link = str;
    }

    public String getFormat() {
      return format;
    }

    public void setFormat(String str) {
      this.format = str;
    }

    public Boolean getStand_developed() {
      return stand_developed;
    }

    public void setStand_developed(Boolean stand) {
      this.stand_developed = stand;
    }

    public Integer getDeveloped_at() {
      return developed_at;
    }

    public void setDeveloped_at(Integer developed) {
      this.developed_at = developed;
    }
  }
}
