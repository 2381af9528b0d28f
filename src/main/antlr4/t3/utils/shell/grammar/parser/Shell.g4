/*
 * The shell's input split into statements, for CommandSplitter and SyntaxChecker. A loose grammar:
 * a statement is a run of tokens and bracketed groups, ended by a semicolon or by a line break
 * where JavaScript ends a statement too. What happens inside the brackets is left to the shell.
 */
grammar Shell;

@parser::members {
    /**
     * Whether the next token goes on with the statement: it does unless a line break stands before
     * it and neither it nor the token before it carries the statement on.
     */
    boolean continues(StatementContext statement) {
        Token start = statement.start;
        Token next = _input.LT(1);
        Token previous = _input.LT(-1);
        java.util.List<Token> gap = ((BufferedTokenStream) _input).getHiddenTokensToLeft(next.getTokenIndex());
        if (gap == null || gap.stream().noneMatch(t -> t.getText().contains("\n"))) {
            return true;
        }
        switch (next.getType()) {
            case Dot: case Assign: case AssignOperator: case Arrow: case Comma: case Operator: case Else: case Catch: case Finally:
                return true;
            case While:
                return start.getType() == Do;
            case OpenBrace:
                if (previous.getType() == CloseParen) {
                    return true;
                }
        }
        switch (previous.getType()) {
            case Dot: case Assign: case AssignOperator: case Arrow: case Comma: case Operator: case Else: case Do:
            case Var: case Let: case Const: case Function: case Class:
                return true;
            case CloseParen:
                // the condition of if (...), for (...), while (...) is followed by its body
                return statement.element().size() == 2 && (start.getType() == If || start.getType() == For || start.getType() == While);
        }
        return false;
    }
}

@lexer::members {
    private Token lastToken;

    @Override
    public Token nextToken() {
        Token token = super.nextToken();
        if (token.getChannel() == Token.DEFAULT_CHANNEL) {
            lastToken = token;
        }
        return token;
    }

    /**
     * A slash starts a regular expression where a value may start, and a division after a value.
     */
    boolean regexAllowed() {
        if (lastToken == null) {
            return true;
        }
        switch (lastToken.getType()) {
            case Identifier: case NumberLiteral: case StringLiteral: case TemplateLiteral: case RegexLiteral:
            case CloseParen: case CloseBracket: case CloseBrace: case IncDec:
                return false;
        }
        return true;
    }
}

script
    : statement* EOF
    ;

statement
    : element ( {continues($ctx)}? element )* ';'?
    | ';'
    ;

element
    : '(' element* ')'
    | '[' element* ']'
    | '{' element* '}'
    | ~( '(' | ')' | '[' | ']' | '{' | '}' | ';' )
    ;

OpenParen : '(' ;
CloseParen : ')' ;
OpenBracket : '[' ;
CloseBracket : ']' ;
OpenBrace : '{' ;
CloseBrace : '}' ;
SemiColon : ';' ;
Comma : ',' ;
Dot : '.' | '?.' ;
Arrow : '=>' ;
Assign : '=' ;
AssignOperator : '+=' | '-=' | '*=' | '/=' | '%=' | '**=' | '<<=' | '>>=' | '>>>=' | '&=' | '|=' | '^=' | '&&=' | '||=' | '??=' ;
IncDec : '++' | '--' ;
LineComment : '//' ~[\r\n]* -> channel(HIDDEN) ;
BlockComment : '/*' .*? '*/' -> channel(HIDDEN) ;
RegexLiteral : {regexAllowed()}? '/' ( '\\' ~[\r\n] | '[' ( '\\' ~[\r\n] | ~[\]\r\n\\] )* ']' | ~[/\r\n\\[] )+ '/' [a-z]* ;
Operator : '==' | '===' | '!=' | '!==' | '<' | '>' | '<=' | '>=' | '+' | '-' | '*' | '/' | '%' | '**'
    | '&&' | '||' | '??' | '&' | '|' | '^' | '<<' | '>>' | '>>>' | '?' | ':' | 'instanceof' | 'in' ;
Unary : '!' | '~' | '...' ;

Var : 'var' ;
Let : 'let' ;
Const : 'const' ;
Function : 'function' ;
Class : 'class' ;
If : 'if' ;
Else : 'else' ;
For : 'for' ;
While : 'while' ;
Do : 'do' ;
Catch : 'catch' ;
Finally : 'finally' ;

NumberLiteral : [0-9]+ ( '.' [0-9]* )? ( [eE] [+-]? [0-9]+ )? | '.' [0-9]+ ( [eE] [+-]? [0-9]+ )? | '0' [xXoObB] [0-9a-fA-F_]+ ;
Identifier : [a-zA-Z_$\u0080-\uFFFE] [a-zA-Z0-9_$\u0080-\uFFFE]* ;
StringLiteral : '"' ( '\\' . | ~["\\\r\n] )* '"' | '\'' ( '\\' . | ~['\\\r\n] )* '\'' ;
TemplateLiteral : '`' ( '\\' . | ~[`\\] )* '`' ;

WhiteSpace : [ \t\r\n\u000B\u000C\u00A0\uFEFF\u2028\u2029]+ -> channel(HIDDEN) ;
Other : . ;
