/*
 * Declares no fields or methods, so an instance carries no data.
 */
package pritero.co.tv.httpApi.response;

public class CollectDataResult {

}
