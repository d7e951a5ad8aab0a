package oracle.rat.tfa.receiver;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;

/**
 * Splits text at whitespace and lower-cases each token, so matches ignore case.
 */
public class CaseInsensitiveWhitespaceAnalyzer extends Analyzer {
	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		Tokenizer tokenizer = new WhitespaceTokenizer();
		return new TokenStreamComponents(tokenizer, new LowerCaseFilter(tokenizer));
	}
}
