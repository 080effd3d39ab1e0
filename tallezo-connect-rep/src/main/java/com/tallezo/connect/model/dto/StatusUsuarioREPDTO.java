/*
 * Describes a user as read back from a clock: whether the user exists, with code, password, admin
 * flag, rfid and template strings.
 */
package com.tallezo.connect.model.dto;

import com.tallezo.abstractions.dto.BaseDTO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StatusUsuarioREPDTO extends BaseDTO {

    private boolean exists;
    private Long code;
    private String password;
    private boolean admin;
    /**
     * The rfid is a Long here, while Funcionario keeps its rfid as a String.
     */
    private Long rfid;
    private List<String> template;
}
